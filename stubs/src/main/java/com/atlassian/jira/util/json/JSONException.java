package com.atlassian.jira.util.json;

/**
 * Stand-in for Jira's JSONException: text that is not the JSON expected.
 */
public class JSONException extends Exception {

	public JSONException(Throwable cause) {
		super(cause);
	}
}
