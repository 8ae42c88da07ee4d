package com.atlassian.core.util.thumbnail;

/**
 * Stand-in for atlassian-core's Thumbnail: the image attachment a thumbnail is made for.
 */
public class Thumbnail {

	private final long attachmentId;

	public Thumbnail(long attachmentId) {
		this.attachmentId = attachmentId;
	}

	public long getAttachmentId() {
		return attachmentId;
	}
}
