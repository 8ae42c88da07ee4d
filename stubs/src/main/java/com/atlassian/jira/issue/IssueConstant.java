package com.atlassian.jira.issue;

/**
 * Stand-in for Jira's issue constant (issue type, status, priority, resolution).
 */
public interface IssueConstant {

	String getId();

	String getName();

	String getDescription();

	String getIconUrl();

	String getNameTranslation();

	String getNameTranslation(String locale);

	String getDescTranslation();

	String getDescTranslation(String locale);
}
