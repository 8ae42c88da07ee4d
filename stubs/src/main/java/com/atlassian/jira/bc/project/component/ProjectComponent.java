package com.atlassian.jira.bc.project.component;

/**
 * Stand-in for Jira's project component.
 */
public interface ProjectComponent {

	Long getId();

	Long getProjectId();

	String getName();

	String getDescription();

	String getLead();

	long getAssigneeType();
}
