package com.atlassian.jira.security.roles;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

/**
 * Stand-in for Jira's project role manager.
 */
public interface ProjectRoleManager {

	Collection<ProjectRole> getProjectRoles();

	Collection<ProjectRole> getProjectRoles(ApplicationUser user, Project project);

	ProjectRole getProjectRole(Long id);

	ProjectRoleActors getProjectRoleActors(ProjectRole role, Project project);
}
