package com.atlassian.query;

/**
 * Stand-in for Jira's parsed JQL query (standin.Jql implements it).
 */
public interface Query {

	String getQueryString();
}
