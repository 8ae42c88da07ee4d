package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.model.TestStep;

import java.util.List;

/** Stand-in for Xray's TestStepService: the steps of a Test. */
public interface TestStepService {

	List<TestStep> getIssueTestSteps(Issue issue);
}
