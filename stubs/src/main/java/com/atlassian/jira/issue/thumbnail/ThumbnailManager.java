package com.atlassian.jira.issue.thumbnail;

import com.atlassian.core.util.thumbnail.Thumbnail;
import com.atlassian.jira.issue.attachment.Attachment;

/**
 * Stand-in for Jira's thumbnail manager.
 */
public interface ThumbnailManager {

	Thumbnail getThumbnail(Attachment attachment);

	ThumbnailedImage toThumbnailedImage(Thumbnail thumbnail);
}
