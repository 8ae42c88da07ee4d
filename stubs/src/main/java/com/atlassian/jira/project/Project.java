package com.atlassian.jira.project;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

/**
 * Stand-in for Jira's project.
 */
public interface Project {

	Long getId();

	String getKey();

	String getName();

	Avatar getAvatar();

	ApplicationUser getProjectLead();

	Collection<Version> getVersions();

	Collection<ProjectComponent> getProjectComponents();
}
