package com.atlassian.jira.issue.thumbnail;

/**
 * Stand-in for Jira's thumbnail image.
 */
public interface ThumbnailedImage {

	String getImageURL();
}
