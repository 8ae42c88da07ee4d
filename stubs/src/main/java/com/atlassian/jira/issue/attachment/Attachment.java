package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.sql.Timestamp;

/**
 * Stand-in for Jira's attachment: a file of an issue, kept under the attachment path.
 */
public class Attachment {

	private final Long id;
	private final Issue issue;
	private final String filename;
	private final String mimetype;
	private final Long filesize;
	private final String authorKey;
	private final Timestamp created;

	public Attachment(Long id, Issue issue, String filename, String mimetype, Long filesize, String authorKey, Timestamp created) {
		this.id = id;
		this.issue = issue;
		this.filename = filename;
		this.mimetype = mimetype;
		this.filesize = filesize;
		this.authorKey = authorKey;
		this.created = created;
	}

	public Long getId() {
		return id;
	}

	public Issue getIssue() {
		return issue;
	}

	public String getFilename() {
		return filename;
	}

	public String getMimetype() {
		return mimetype;
	}

	public Long getFilesize() {
		return filesize;
	}

	public String getAuthor() {
		return authorKey;
	}

	public String getAuthorKey() {
		return authorKey;
	}

	public ApplicationUser getAuthorObject() {
		return ComponentAccessor.getUserManager().getUserByKey(authorKey);
	}

	public Timestamp getCreated() {
		return created;
	}
}
