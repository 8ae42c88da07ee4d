package com.atlassian.jira.issue.link;

/**
 * Stand-in for Jira's issue link type.
 */
public interface IssueLinkType {

	String getInward();

	String getOutward();

	boolean isSubTaskLinkType();
}
