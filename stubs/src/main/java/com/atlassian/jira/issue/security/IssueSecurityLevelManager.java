package com.atlassian.jira.issue.security;

/**
 * Stand-in for Jira's issue security level manager.
 */
public interface IssueSecurityLevelManager {

	IssueSecurityLevel getSecurityLevel(Long id);
}
