package com.atlassian.jira.issue.fields.layout.column;

import com.atlassian.jira.issue.fields.NavigableField;

/**
 * Stand-in for Jira's issue navigator column.
 */
public interface ColumnLayoutItem {

	NavigableField getNavigableField();
}
