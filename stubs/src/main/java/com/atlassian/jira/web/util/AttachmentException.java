package com.atlassian.jira.web.util;

/**
 * Stand-in for Jira's AttachmentException: an attachment that could not be stored.
 */
public class AttachmentException extends Exception {

	public AttachmentException(String message, Throwable cause) {
		super(message, cause);
	}
}
