package com.atlassian.jira.config.util;

/**
 * Stand-in for Jira's attachment path manager.
 */
public interface AttachmentPathManager {

	String getAttachmentPath();

	String getDefaultAttachmentPath();
}
