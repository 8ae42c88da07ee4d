package com.atlassian.jira.project.version;

import java.util.Date;

/**
 * Stand-in for Jira's project version.
 */
public interface Version {

	String getName();

	String getDescription();

	Date getStartDate();

	Date getReleaseDate();
}
