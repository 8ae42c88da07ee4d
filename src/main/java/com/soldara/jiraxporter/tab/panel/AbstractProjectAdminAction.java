/*
 * Base web action for project administration pages. The projectKey request parameter is bound
 * through its setter, the project is looked up from it, and doExecute answers ERROR unless the
 * project exists and the logged-in user is its project administrator or a Jira administrator.
 */
package com.soldara.jiraxporter.tab.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.web.action.JiraWebActionSupport;

/**
 * Base of the plug-in's project administration pages. The project comes from the projectKey
 * request parameter; only its project administrators and Jira administrators get the page.
 */
public abstract class AbstractProjectAdminAction extends JiraWebActionSupport {

	private static final long serialVersionUID = 1L;

	/**
	 * Bound from the request before doExecute runs. It stays null when the parameter is missing.
	 */
	private String projectKey;

	@Override
	protected String doExecute() throws Exception {
		Project project = getProject();
		// && binds tighter than ||, so this reads "null, or neither permission". A project admin
		// without global rights gets SUCCESS, a global admin who is not a project admin also gets
		// SUCCESS, and a user with neither gets ERROR.
		if (project == null || !ComponentAccessor.getPermissionManager().hasPermission(Permissions.PROJECT_ADMIN, project, getLoggedInUser())
				&& !ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser())) {
			return ERROR;
		}
		return SUCCESS;
	}

	public Project getProject() {
		// The project is looked up on every call. A missing key or an unknown key gives null.
		return projectKey == null ? null : ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey);
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}
}
