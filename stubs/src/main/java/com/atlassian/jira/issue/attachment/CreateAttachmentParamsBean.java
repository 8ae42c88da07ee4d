package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.io.File;

/**
 * Stand-in for Jira's CreateAttachmentParamsBean: a file to attach to an issue.
 */
public class CreateAttachmentParamsBean {

	private final File file;
	private final String filename;
	private final String contentType;
	private final ApplicationUser author;
	private final Issue issue;

	private CreateAttachmentParamsBean(File file, String filename, String contentType, ApplicationUser author, Issue issue) {
		this.file = file;
		this.filename = filename;
		this.contentType = contentType;
		this.author = author;
		this.issue = issue;
	}

	public File getFile() {
		return file;
	}

	public String getFilename() {
		return filename;
	}

	public String getContentType() {
		return contentType;
	}

	public ApplicationUser getAuthor() {
		return author;
	}

	public Issue getIssue() {
		return issue;
	}

	/** Builds the parameters of one new attachment. */
	public static class Builder {

		private final CreateAttachmentParamsBean bean;

		public Builder(File file, String filename, String contentType, ApplicationUser author, Issue issue) {
			bean = new CreateAttachmentParamsBean(file, filename, contentType, author, issue);
		}

		/**
		 * Returns the one bean made in the constructor, so repeated calls give the same object,
		 * unlike Jira's builder, which makes a new bean each call.
		 */
		public CreateAttachmentParamsBean build() {
			return bean;
		}
	}
}
