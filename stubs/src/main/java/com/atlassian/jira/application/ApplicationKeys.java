package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;

/**
 * Stand-in for Jira's application keys.
 */
public final class ApplicationKeys {

	public static final ApplicationKey CORE = ApplicationKey.valueOf("jira-core");
	public static final ApplicationKey SOFTWARE = ApplicationKey.valueOf("jira-software");
	public static final ApplicationKey SERVICE_DESK = ApplicationKey.valueOf("jira-servicedesk");

	private ApplicationKeys() {
	}
}
