package com.atlassian.jira.plugin.issueview;

/** Stand-in for Jira's IssueViewRequestParams: the request's options for an issue view. */
public interface IssueViewRequestParams {
}
