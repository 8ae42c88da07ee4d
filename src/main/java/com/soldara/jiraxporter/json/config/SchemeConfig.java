/*
 * JAXB-bound permission scheme made of role ids, group names and issue type to template mappings.
 * The constructor and the setters each store a clone of any array they are given, and keep null as
 * null.
 */
package com.soldara.jiraxporter.json.config;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SchemeConfig
{
    @XmlElement
    private Long[] roles;
    @XmlElement
    private String[] groups;
    @XmlElement
    private IssueTypeMapping[] issueTypes;

    public SchemeConfig(Long[] roles, String[] groups, IssueTypeMapping[] issuesTypes)
    {
        // Array clone is shallow: the IssueTypeMapping objects themselves are shared with the
        // caller, and only the arrays are copied.
        this.roles = (roles == null)?null:roles.clone();
        this.groups = (groups == null)?null:groups.clone();
        this.issueTypes = (issuesTypes == null)?null:issuesTypes.clone();
    }

    /**
     * JAXB needs a no-argument constructor; every field starts as null until set.
     */
    public SchemeConfig()
    {
    }

    public Long[] getRoles()
    {
        return roles;
    }

    public String[] getGroups()
    {
        return groups;
    }

    public IssueTypeMapping[] getIssueTypes()
    {
        return issueTypes;
    }

    public void setIssueTypes(IssueTypeMapping[] types)
    {
        this.issueTypes = types == null?null:types.clone();
    }
    public void setRoles(Long[] roles)
    {
        this.roles = roles == null?null:roles.clone();
    }

    public void setGroups(String[] groups)
    {
        this.groups = groups == null?null:groups.clone();
    }
}
