package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

/**
 * Stand-in for Jira's JQL search service.
 */
public interface SearchService {

	ParseResult parseQuery(ApplicationUser user, String query);

	SearchResults search(ApplicationUser user, Query query, PagerFilter pager) throws SearchException;

	/** A parsed query, or the errors that kept the text from parsing. */
	final class ParseResult {

		private final Query query;
		private final MessageSet errors;

		public ParseResult(Query query, MessageSet errors) {
			this.query = query;
			this.errors = errors;
		}

		public Query getQuery() {
			return query;
		}

		public MessageSet getErrors() {
			return errors;
		}

		public boolean isValid() {
			// Here validity means only a non-null query; Jira's ParseResult judges it by whether
			// the message set holds errors.
			return query != null;
		}
	}
}
