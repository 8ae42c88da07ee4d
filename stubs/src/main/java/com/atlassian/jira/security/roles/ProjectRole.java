package com.atlassian.jira.security.roles;

/**
 * Stand-in for Jira's project role.
 */
public interface ProjectRole {

	Long getId();

	String getName();
}
