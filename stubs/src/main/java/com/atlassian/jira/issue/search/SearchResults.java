package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;
import java.util.List;

/**
 * Stand-in for Jira's SearchResults: the issues a search found.
 */
public class SearchResults {

	private final List<Issue> issues;

	public SearchResults(List<Issue> issues) {
		this.issues = issues;
	}

	public List<Issue> getIssues() {
		return issues;
	}

	/**
	 * Counts only the issues held here, whereas Jira's total covers every match beyond the current
	 * page.
	 */
	public int getTotal() {
		return issues.size();
	}
}
