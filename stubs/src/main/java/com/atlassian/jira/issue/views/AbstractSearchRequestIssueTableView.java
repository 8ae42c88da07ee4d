package com.atlassian.jira.issue.views;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.views.util.SearchRequestViewBodyWriterUtil;
import com.atlassian.jira.plugin.searchrequestview.AbstractSearchRequestView;
import com.atlassian.jira.security.JiraAuthenticationContext;

/**
 * Stand-in for Jira's base of table-like search views: keeps the authentication context for subclasses.
 */
public abstract class AbstractSearchRequestIssueTableView extends AbstractSearchRequestView {

	protected final JiraAuthenticationContext authenticationContext;

	/**
	 * Keeps only the authentication context and ignores the other arguments, which Jira's class
	 * also stores.
	 */
	protected AbstractSearchRequestIssueTableView(JiraAuthenticationContext authenticationContext, SearchProvider searchProvider,
			ApplicationProperties applicationProperties, SearchRequestViewBodyWriterUtil searchRequestViewBodyWriterUtil) {
		this.authenticationContext = authenticationContext;
	}
}
