package com.atlassian.jira.issue.issuetype;

import com.atlassian.jira.issue.IssueConstant;

/**
 * Stand-in for Jira's issue type.
 */
public interface IssueType extends IssueConstant {
}
