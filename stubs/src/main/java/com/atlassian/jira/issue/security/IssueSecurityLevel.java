package com.atlassian.jira.issue.security;

/**
 * Stand-in for Jira's issue security level.
 */
public interface IssueSecurityLevel {

	String getName();

	String getDescription();
}
