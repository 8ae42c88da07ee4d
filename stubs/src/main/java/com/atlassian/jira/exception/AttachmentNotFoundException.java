package com.atlassian.jira.exception;

/**
 * Stand-in for Jira's AttachmentNotFoundException.
 */
public class AttachmentNotFoundException extends RuntimeException {

	public AttachmentNotFoundException(Long id) {
		super("Attachment not found: " + id);
	}
}
