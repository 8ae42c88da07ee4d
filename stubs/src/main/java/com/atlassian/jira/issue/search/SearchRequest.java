package com.atlassian.jira.issue.search;

import com.atlassian.query.Query;

/**
 * Stand-in for Jira's SearchRequest: a saved filter's query.
 */
public class SearchRequest {

	private final Query query;

	public SearchRequest(Query query) {
		this.query = query;
	}

	public Query getQuery() {
		return query;
	}
}
