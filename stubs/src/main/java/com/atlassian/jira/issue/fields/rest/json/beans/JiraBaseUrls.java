package com.atlassian.jira.issue.fields.rest.json.beans;

/**
 * Stand-in for Jira's base URL provider.
 */
public interface JiraBaseUrls {

	String baseUrl();
}
