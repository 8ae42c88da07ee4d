package com.atlassian.jira.issue.link;

/**
 * Stand-in for Jira's remote issue link (read from the data file).
 */
public class RemoteIssueLink {

	public static final String APPLICATION_TYPE_CONFLUENCE = "com.atlassian.confluence";

	/**
	 * Nothing here sets these fields, so every getter gives null; Jira's RemoteIssueLink receives
	 * its values through its constructor.
	 */
	private String url;
	private String relationship;
	private String applicationType;
	private String title;
	private String summary;

	public String getUrl() {
		return url;
	}

	public String getRelationship() {
		return relationship;
	}

	public String getApplicationType() {
		return applicationType;
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}
}
