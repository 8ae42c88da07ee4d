package com.soldara.raven;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.TestExecStatusBean;
import com.soldara.raven.export.beans.TestRunEntryBean;
import com.soldara.raven.export.beans.TestRunStatusWrapperBean;
import com.soldara.raven.export.service.TestRunExportService;
import com.soldara.raven.export.service.XporterIntegrationService;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.rest.api.testplan.beans.TestPlanTestBean;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestStepService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the Xray plug-in's services: test steps, Xray links, Test Plans and test runs held in memory
 * (read with {@link #load}); the kind of an issue is its issue type's name, statuses are worked out from the runs.
 */
public class XrayStandIn implements RavenIssueTypeService, TestStepService, RavenIssueLinkManager, TestRunExportService,
		XporterIntegrationService {

	private List<String> requirementTypes = new ArrayList<>();

	private Map<String, List<TestStep>> steps = new HashMap<>();

	private Map<RavenIssueLinkType, Map<String, List<String>>> links = new HashMap<>();

	private Map<String, List<String>> testPlanTests = new HashMap<>();

	private Map<String, List<String>> testPlanExecutions = new HashMap<>();

	/** Test Execution key to its runs, in order. */
	private Map<String, List<TestRunEntryBean>> runs = new LinkedHashMap<>();

	/** Reads the "xray" object of the data file; dates as yyyy-MM-dd'T'HH:mm:ss. */
	public static XrayStandIn load(JsonElement json) {
		// All state comes from this JSON, unlike the real plug-in, whose services read its own
		// stored test data.
		return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(json, XrayStandIn.class);
	}

	private static boolean isType(Issue issue, String name) {
		return issue.getIssueType() != null && name.equals(issue.getIssueType().getName());
	}

	public boolean isTest(Issue issue) { return isType(issue, "Test"); }

	public boolean isTestSet(Issue issue) { return isType(issue, "Test Set"); }

	public boolean isTestExecution(Issue issue) { return isType(issue, "Test Execution"); }

	public boolean isSubTaskTestExecution(Issue issue) { return isType(issue, "Sub Test Execution"); }

	public boolean isTestPlan(Issue issue) { return isType(issue, "Test Plan"); }

	public boolean isRequirement(Issue issue) {
		return issue.getIssueType() != null && requirementTypes.contains(issue.getIssueType().getName());
	}

	public List<TestStep> getIssueTestSteps(Issue issue) {
		return steps.getOrDefault(issue.getKey(), Collections.emptyList());
	}

	public List<Issue> getOutwardIssueLinks(Issue issue, RavenIssueLinkType type) {
		return issues(links.getOrDefault(type, Collections.emptyMap()).get(issue.getKey()));
	}

	public List<Issue> getTestTestPlans(String testKey) {
		return issues(testPlanTests.keySet().stream().filter(plan -> testPlanTests.get(plan).contains(testKey)).collect(Collectors.toList()));
	}

	public List<Issue> getTestPlanTests(String testPlanKey) {
		return issues(testPlanTests.get(testPlanKey));
	}

	public List<Issue> getTestPlanTestExecutions(String testPlanKey) {
		return issues(testPlanExecutions.get(testPlanKey));
	}

	public List<TestPlanTestBean> generateTestPlanTestBeans(String testPlanKey) {
		return latest(testPlanTests.get(testPlanKey), testPlanExecutions.get(testPlanKey)).stream().map(TestPlanTestBean::new)
				.collect(Collectors.toList());
	}

	public ExecStatusBarBean generateExecStatusBarBean(String testPlanKey) {
		return statusBar(latest(testPlanTests.get(testPlanKey), testPlanExecutions.get(testPlanKey)));
	}

	/** The latest status of each Test of a Test Set (or of a Test Plan) over all executions. */
	public ExecStatusBarBean getTestSetStatus(Issue testSet) {
		List<String> tests = links.getOrDefault(RavenIssueLinkType.TESTSET_TEST, Collections.emptyMap()).get(testSet.getKey());
		return statusBar(latest(tests != null ? tests : testPlanTests.get(testSet.getKey()), runs.keySet()));
	}

	public TestRunStatusWrapperBean getTestRunsFromTestExecution(Issue testExecution) {
		List<TestRunEntryBean> executionRuns = runs.getOrDefault(testExecution.getKey(), Collections.emptyList());
		return new TestRunStatusWrapperBean(statusBar(executionRuns.stream().map(XrayStandIn::status)
				.collect(Collectors.toList())), executionRuns);
	}

	public String getTestRunStatus(Issue test) {
		return latest(Collections.singletonList(test.getKey()), runs.keySet()).get(0);
	}

	/** UNCOVERED without runs naming it, NOK when a covering test last failed, OK when all last passed, else NOTRUN. */
	public String getRequirementStatus(Issue requirement) {
		List<String> tests = runs.values().stream().flatMap(List::stream)
				.filter(run -> run.getRequirementKeys() != null && run.getRequirementKeys().contains(requirement.getKey()))
				.map(TestRunEntryBean::getTestKey).distinct().collect(Collectors.toList());
		List<String> statuses = latest(tests, runs.keySet());
		return tests.isEmpty() ? "UNCOVERED" : statuses.contains("FAIL") ? "NOK"
				: statuses.stream().allMatch("PASS"::equals) ? "OK" : "NOTRUN";
	}

	/** For each test, the status of its latest run (by finish, else start date) in the given executions; TODO without one. */
	private List<String> latest(List<String> tests, Collection<String> executions) {
		List<String> result = new ArrayList<>();
		for (String test : tests != null ? tests : Collections.<String>emptyList()) {
			TestRunEntryBean last = null;
			for (String execution : executions != null ? executions : Collections.<String>emptyList()) {
				for (TestRunEntryBean run : runs.getOrDefault(execution, Collections.emptyList())) {
					if (test.equals(run.getTestKey()) && (last == null || time(run) >= time(last))) {
						last = run;
					}
				}
			}
			result.add(last != null ? status(last) : "TODO");
		}
		return result;
	}

	private static long time(TestRunEntryBean run) {
		Date date = run.getFinishDate() != null ? run.getFinishDate() : run.getStartDate();
		return date != null ? date.getTime() : 0;
	}

	private static ExecStatusBarBean statusBar(List<String> statuses) {
		Map<String, Integer> counts = new LinkedHashMap<>();
		statuses.forEach(status -> counts.merge(status, 1, Integer::sum));
		List<TestExecStatusBean> beans = new ArrayList<>();
		counts.forEach((name, count) -> beans.add(new TestExecStatusBean(name, count * 100.0 / statuses.size())));
		return new ExecStatusBarBean(beans);
	}

	private static List<Issue> issues(List<String> keys) {
		IssueManager issueManager = ComponentAccessor.getComponent(IssueManager.class);
		return keys == null ? new ArrayList<>() : keys.stream().map(issueManager::getIssueObject).collect(Collectors.toList());
	}

	private static String status(TestRunEntryBean run) {
		return run.getStatus() != null ? run.getStatus().getName() : "TODO";
	}
}
