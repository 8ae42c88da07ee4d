package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;

import java.util.List;

/** Stand-in for Xray's RavenIssueLinkManager: the issues an Xray link leads to. */
public interface RavenIssueLinkManager {

	List<Issue> getOutwardIssueLinks(Issue issue, RavenIssueLinkType type);
}
