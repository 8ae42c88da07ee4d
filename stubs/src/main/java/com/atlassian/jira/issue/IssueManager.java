package com.atlassian.jira.issue;

/**
 * Stand-in for Jira's issue manager.
 */
public interface IssueManager {

	MutableIssue getIssueObject(String key);

	MutableIssue getIssueObject(Long id);

	MutableIssue getIssueByCurrentKey(String key);
}
