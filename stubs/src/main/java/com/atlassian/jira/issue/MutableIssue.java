package com.atlassian.jira.issue;

/**
 * Stand-in for Jira's mutable issue (no setter is called).
 */
public interface MutableIssue extends Issue {
}
