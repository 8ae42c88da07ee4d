package com.soldara.raven.export.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.rest.api.testplan.beans.TestPlanTestBean;

import java.util.List;

/** Stand-in for Xray's (2.2+) XporterIntegrationService: Test Plans, their Tests and Test Executions. */
public interface XporterIntegrationService {

	List<Issue> getTestTestPlans(String testKey);

	List<Issue> getTestPlanTests(String testPlanKey);

	List<Issue> getTestPlanTestExecutions(String testPlanKey);

	List<TestPlanTestBean> generateTestPlanTestBeans(String testPlanKey);

	ExecStatusBarBean generateExecStatusBarBean(String testPlanKey);
}
