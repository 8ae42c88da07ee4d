/*
 * JAXB-bound pair of an issue type id and the template ids attached to it.
 */
package com.soldara.jiraxporter.json.config;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class IssueTypeMapping
{
    @XmlElement
    private String id;
    @XmlElement
    private Integer[] templates;

    /**
     * JAXB needs a no-argument constructor to unmarshal; id and templates start as null.
     */
    public IssueTypeMapping()
    {}

    public IssueTypeMapping(String id, Integer[] templates)
    {
        this.id = id;
        // The array is cloned, so later changes to the caller's array are not seen here; null
        // stays null.
        this.templates = templates == null ? null : templates.clone();
    }

    public void setTemplates(Integer[] templates)
    {
        this.templates = templates == null ? null : templates.clone();
    }

    public String getId()
    {
        return id;
    }

    public Integer[] getTemplates()
    {
        return templates;
    }
    public void setId(String id)
    {
        this.id = id;
    }
}
