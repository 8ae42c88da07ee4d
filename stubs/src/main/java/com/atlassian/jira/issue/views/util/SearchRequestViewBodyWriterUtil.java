package com.atlassian.jira.issue.views.util;

/**
 * Stand-in for Jira's search view body writer (unused marker).
 */
public interface SearchRequestViewBodyWriterUtil {
}
