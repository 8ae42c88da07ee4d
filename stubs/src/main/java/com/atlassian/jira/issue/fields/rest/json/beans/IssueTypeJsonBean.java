package com.atlassian.jira.issue.fields.rest.json.beans;

/**
 * Stand-in for Jira's issue type REST bean (public fields are written as JSON).
 */
public class IssueTypeJsonBean {

	public String id;
	public String name;
	public String description;
	public String iconUrl;

	public IssueTypeJsonBean setId(String id) {
		this.id = id;
		return this;
	}

	public IssueTypeJsonBean setName(String name) {
		this.name = name;
		return this;
	}

	public IssueTypeJsonBean setDescription(String description) {
		this.description = description;
		return this;
	}

	public IssueTypeJsonBean setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
		return this;
	}
}
