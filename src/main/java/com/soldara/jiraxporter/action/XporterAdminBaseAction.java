/*
 * Shared base for admin web actions, defining the common "default" result name.
 */
package com.soldara.jiraxporter.action;

import com.atlassian.jira.web.action.JiraWebActionSupport;

public class XporterAdminBaseAction extends JiraWebActionSupport{

	protected static final String RETURN_DEFAULT = "default";
}
