package com.atlassian.jira.issue.customfields.view;

/**
 * Stand-in for Jira's custom field parameters (unused marker).
 */
public interface CustomFieldParams {
}
