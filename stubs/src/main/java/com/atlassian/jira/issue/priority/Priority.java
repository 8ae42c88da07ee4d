package com.atlassian.jira.issue.priority;

import com.atlassian.jira.issue.IssueConstant;

/**
 * Stand-in for Jira's priority.
 */
public interface Priority extends IssueConstant {
}
