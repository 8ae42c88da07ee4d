package com.atlassian.jira.security;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Stand-in for Jira's permission manager.
 */
public interface PermissionManager {

	boolean hasPermission(int permission, Issue issue, ApplicationUser user);

	boolean hasPermission(int permission, Project project, ApplicationUser user);
}
