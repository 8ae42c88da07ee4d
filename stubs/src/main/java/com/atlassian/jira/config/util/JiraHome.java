package com.atlassian.jira.config.util;

/**
 * Stand-in for Jira's jira.home folder.
 */
public interface JiraHome {

	String getHomePath();
}
