package com.atlassian.jira.plugin.searchrequestview;

/** Stand-in for Jira's RequestHeaders: the response headers a view may set. */
public interface RequestHeaders {
}
