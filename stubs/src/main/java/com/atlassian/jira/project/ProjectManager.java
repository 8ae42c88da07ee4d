package com.atlassian.jira.project;

/**
 * Stand-in for Jira's project manager.
 */
public interface ProjectManager {

	Project getProjectObj(Long id);

	Project getProjectObjByKey(String key);
}
