package com.atlassian.jira.exception;

/**
 * Stand-in for Jira's CreateException.
 */
public class CreateException extends Exception {
}
