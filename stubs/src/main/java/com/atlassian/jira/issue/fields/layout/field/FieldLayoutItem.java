package com.atlassian.jira.issue.fields.layout.field;

/**
 * Stand-in for Jira's field layout item.
 */
public interface FieldLayoutItem {
}
