package com.atlassian.jira.issue.fields;

/**
 * Stand-in for Jira's field that can be shown as a column.
 */
public interface NavigableField extends Field {
}
