package com.atlassian.jira.issue.search;

/**
 * Stand-in for Jira's saved filter manager.
 */
public interface SearchRequestManager {

	SearchRequest getSharedEntity(Long id);
}
