package com.riadalabs.jira.plugins.insight.common.exception;

/** Stand-in for Insight's InsightException: a failed Insight lookup. */
public class InsightException extends Exception {

	public InsightException(String message) {
		super(message);
	}
}
