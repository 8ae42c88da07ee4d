/*
 * Loads one XporterScheme by its id and exposes that scheme's configuration to the page, falling
 * back to a fixed default when none is stored. schemeId must be set through setSchemeId before
 * doExecute runs. doExecute then fills scheme, which getSchemeConfig and getInitializeSchemeConfig
 * both read, so those two work only after execution has loaded a scheme.
 */
package com.soldara.jiraxporter.action;

import com.atlassian.jira.projectconfig.util.ServletRequestProjectConfigRequestCache;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.soldara.jiraxporter.ao.entity.XporterScheme;
import com.soldara.jiraxporter.ao.service.XporterSchemeAOService;

import javax.servlet.http.HttpServletRequest;

 public class XporterEditPermissionsAdmin extends XporterAdminBaseAction{
	// request attribute holding the scheme id
	 static final String PROJECT_ATTRIBUTE = ServletRequestProjectConfigRequestCache.class.getName() + ":schemeId";
	private String typeMessage = "success";
	private XporterSchemeAOService xporterSchemeAOService;
	private Integer schemeId;
	private XporterScheme scheme;

	public XporterEditPermissionsAdmin(XporterSchemeAOService xporterSchemeAOService) {
		super();
		this.xporterSchemeAOService = xporterSchemeAOService;
	}

	protected void initRequest() {
        HttpServletRequest request = ExecutingHttpRequest.get();
        // Stores schemeId as it stands, so the id must be set first; under the servlet API a null
        // value removes the attribute instead of storing it.
        request.setAttribute(PROJECT_ATTRIBUTE, getSchemeId());
    }
	
	protected String doExecute() throws Exception {
		// getSchemeConfig dereferences this result, so the lookup must return a non-null scheme.
		scheme = xporterSchemeAOService.getByID(this.getSchemeId());
		return SUCCESS;
	}
	
	public String doDefault() {
        return SUCCESS;
    }

	
	public String getTypeMessage() {
		return typeMessage;
	}

	public void setTypeMessage(String typeMessage) {
		this.typeMessage = typeMessage;
	}
	
	public Integer getSchemeId() {
		return schemeId;
	}
	
	public void setSchemeId(Integer schemeId) {
		this.schemeId = schemeId;
	}
	
	public XporterScheme getScheme() {
		return scheme;
	}

	public void setScheme(XporterScheme scheme) {
		this.scheme = scheme;
	}

	public String getSchemeConfig() {
		// A null config, or one of only whitespace such as "  ", counts as absent and yields the
		// default literal; any other text is returned untrimmed.
		if (this.scheme.getConfig() == null || (this.scheme.getConfig() != null && this.scheme.getConfig().trim().length() == 0)) {
			return "{ roles:[1,2,3],groups:['Users','Administrators','Developers']}";
		} else {
			return this.scheme.getConfig();
		}
	}

	public String getInitializeSchemeConfig() {
		StringBuffer bf = new StringBuffer();
		// Inserts the config text verbatim as the right-hand side of a schemeConfig assignment
		// inside a script element, so the text must be a valid script expression.
		bf.append("<script> var schemeConfig=").append(this.getSchemeConfig()).append("</script>");
		return bf.toString();
	}

}
