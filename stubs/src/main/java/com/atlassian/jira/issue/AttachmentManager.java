package com.atlassian.jira.issue;

import com.atlassian.jira.exception.AttachmentNotFoundException;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.ChangeItemBean;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.util.io.InputStreamConsumer;
import com.atlassian.jira.web.util.AttachmentException;
import java.io.IOException;

/**
 * Stand-in for Jira's attachment manager.
 */
public interface AttachmentManager {

	Attachment getAttachment(Long id) throws AttachmentNotFoundException;

	<T> T streamAttachmentContent(Attachment attachment, InputStreamConsumer<T> consumer) throws IOException;

	ChangeItemBean createAttachment(CreateAttachmentParamsBean params) throws AttachmentException;
}
