package com.atlassian.jira.issue.link;

import java.util.List;

/**
 * Stand-in for Jira's issue link manager.
 */
public interface IssueLinkManager {

	List<IssueLink> getInwardLinks(Long issueId);

	List<IssueLink> getOutwardLinks(Long issueId);
}
