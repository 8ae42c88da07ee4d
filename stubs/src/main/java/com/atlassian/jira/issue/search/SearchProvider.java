package com.atlassian.jira.issue.search;

/**
 * Stand-in for Jira's search provider (searches go through SearchService).
 */
public interface SearchProvider {
}
