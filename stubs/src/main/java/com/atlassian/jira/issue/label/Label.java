package com.atlassian.jira.issue.label;

/**
 * Stand-in for Jira's issue label.
 */
public class Label {

	private final String label;

	public Label(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
