package com.atlassian.jira.issue.attachment;

/**
 * Stand-in for Jira's change item that records a new attachment.
 */
public interface ChangeItemBean {

	String getTo();
}
