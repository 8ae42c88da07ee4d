package com.atlassian.jira.security.roles;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Set;

/**
 * Stand-in for Jira's actors of a project role in one project.
 */
public interface ProjectRoleActors {

	Set<ApplicationUser> getUsers();
}
