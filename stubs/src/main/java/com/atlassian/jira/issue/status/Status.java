package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.IssueConstant;

/**
 * Stand-in for Jira's status.
 */
public interface Status extends IssueConstant {
}
