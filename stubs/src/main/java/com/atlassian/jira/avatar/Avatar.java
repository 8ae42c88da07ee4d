package com.atlassian.jira.avatar;

/**
 * Stand-in for Jira's project avatar.
 */
public interface Avatar {

	Long getId();
}
