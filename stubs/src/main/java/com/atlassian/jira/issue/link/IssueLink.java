package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;

/**
 * Stand-in for Jira's issue link.
 */
public interface IssueLink {

	Issue getSourceObject();

	Issue getDestinationObject();

	IssueLinkType getIssueLinkType();
}
