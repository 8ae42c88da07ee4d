package com.atlassian.jira.issue.fields;

/**
 * Stand-in for Jira's field manager.
 */
public interface FieldManager {

	Field getField(String id);

	boolean isCustomField(Field field);
}
