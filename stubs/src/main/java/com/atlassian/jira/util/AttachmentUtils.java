package com.atlassian.jira.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import java.io.File;

/**
 * Stand-in for Jira's AttachmentUtils: an attachment's file is
 * {@code <attachment path>/<project key>/<issue key>/<attachment id>}.
 */
public class AttachmentUtils {

	public static File getAttachmentFile(Attachment attachment) {
		Issue issue = attachment.getIssue();
		return new File(ComponentAccessor.getAttachmentPathManager().getAttachmentPath(),
				issue.getProjectObject().getKey() + File.separator + issue.getKey() + File.separator + attachment.getId());
	}
}
