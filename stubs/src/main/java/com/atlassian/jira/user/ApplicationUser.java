package com.atlassian.jira.user;

/**
 * Stand-in for Jira's user.
 */
public interface ApplicationUser {

	String getKey();

	String getName();

	String getUsername();

	String getDisplayName();

	String getEmailAddress();
}
