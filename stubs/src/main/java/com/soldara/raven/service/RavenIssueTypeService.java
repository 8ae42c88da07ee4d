package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;

/** Stand-in for Xray's RavenIssueTypeService: which Xray kind an issue is. */
public interface RavenIssueTypeService {

	boolean isTest(Issue issue);

	boolean isTestSet(Issue issue);

	boolean isTestExecution(Issue issue);

	boolean isSubTaskTestExecution(Issue issue);

	boolean isTestPlan(Issue issue);
}
