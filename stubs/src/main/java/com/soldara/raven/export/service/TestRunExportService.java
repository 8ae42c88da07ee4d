package com.soldara.raven.export.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.export.beans.TestRunStatusWrapperBean;

/** Stand-in for Xray's TestRunExportService: test runs and the statuses worked out from them. */
public interface TestRunExportService {

	ExecStatusBarBean getTestSetStatus(Issue testSet);

	TestRunStatusWrapperBean getTestRunsFromTestExecution(Issue testExecution);

	String getTestRunStatus(Issue test);

	String getRequirementStatus(Issue requirement);

	boolean isRequirement(Issue issue);
}
