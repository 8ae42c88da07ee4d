package com.atlassian.jira.issue.changehistory;

import java.sql.Timestamp;
import java.util.Map;

/**
 * Stand-in for Jira's change history item: one field change.
 */
public class ChangeHistoryItem {

	private final String field;
	private final Map<String, String> froms;
	private final Map<String, String> tos;
	private final Timestamp created;
	private final String userKey;

	public ChangeHistoryItem(String field, Map<String, String> froms, Map<String, String> tos, Timestamp created, String userKey) {
		this.field = field;
		this.froms = froms;
		this.tos = tos;
		this.created = created;
		this.userKey = userKey;
	}

	public String getField() {
		return field;
	}

	public Map<String, String> getFroms() {
		return froms;
	}

	public Map<String, String> getTos() {
		return tos;
	}

	public Timestamp getCreated() {
		return created;
	}

	public String getUserKey() {
		return userKey;
	}
}
