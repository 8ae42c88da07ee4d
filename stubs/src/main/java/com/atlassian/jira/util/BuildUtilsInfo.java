package com.atlassian.jira.util;

/**
 * Stand-in for Jira's build information.
 */
public interface BuildUtilsInfo {

	String getVersion();

	int[] getVersionNumbers();
}
