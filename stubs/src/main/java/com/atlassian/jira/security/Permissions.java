package com.atlassian.jira.security;

/**
 * Stand-in for Jira's project permission ids.
 */
public class Permissions {

	public static final int BROWSE = 10;
	public static final int PROJECT_ADMIN = 23;
}
