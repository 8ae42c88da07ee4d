package com.atlassian.jira.issue.fields;

/**
 * Stand-in for Jira's field.
 */
public interface Field {

	String getId();

	String getName();

	String getNameKey();
}
