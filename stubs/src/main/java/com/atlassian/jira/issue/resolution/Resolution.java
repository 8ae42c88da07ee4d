package com.atlassian.jira.issue.resolution;

import com.atlassian.jira.issue.IssueConstant;

/**
 * Stand-in for Jira's resolution.
 */
public interface Resolution extends IssueConstant {
}
