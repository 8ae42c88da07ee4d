package com.atlassian.jira.plugin.searchrequestview;

/** Stand-in for Jira's SearchRequestParams: the request's options for a search request view. */
public interface SearchRequestParams {
}
