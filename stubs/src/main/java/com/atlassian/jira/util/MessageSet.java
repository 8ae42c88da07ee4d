package com.atlassian.jira.util;

/**
 * Stand-in for Jira's message set (the stand-in's errors print as a list).
 */
public interface MessageSet {
}
