package com.atlassian.jira.issue.customfields;

/**
 * Stand-in for Jira's custom field type.
 */
public interface CustomFieldType {

	String getKey();
}
