package com.atlassian.jira.issue.worklog;

import java.util.Date;

/**
 * Stand-in for Jira's work log.
 */
public interface Worklog {

	Long getId();

	String getAuthor();

	String getAuthorFullName();

	String getComment();

	Date getCreated();

	Date getStartDate();

	Long getTimeSpent();
}
