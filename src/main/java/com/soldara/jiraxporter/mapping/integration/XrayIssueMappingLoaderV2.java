/*
 * Fills the caller's shared mappings map with Xray data for document generation: test steps for a
 * Test, per-status percentages and linked tests for a Test Set, and status percentages plus test
 * runs for a Test Execution. Each method first checks that the Xray integration service reports
 * active, then looks up the services it needs through OSGi and writes indexed entries plus "First"
 * and "Last" aliases and a count. Linked tests and test runs are fetched only when usedMappings
 * shows the template refers to them. Any Throwable is logged, not rethrown, so generation goes on
 * with whatever keys were already put.
 */
package com.soldara.jiraxporter.mapping.integration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.mapping.XporterFieldRetriever;
import com.soldara.jiraxporter.mapping.XporterFieldRetrieverUtils;
import com.soldara.jiraxporter.mapping.integration.api.XporterIssueMappingLoader;
import com.soldara.jiraxporter.utils.FieldMapper;
import com.soldara.jiraxporter.utils.FieldMapperCache;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.TestExecStatusBean;
import com.soldara.raven.export.beans.TestRunEntryBean;
import com.soldara.raven.export.beans.TestRunStatusWrapperBean;
import com.soldara.raven.export.service.TestRunExportService;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestStepService;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Supplies its own handling for Test, Test Set and Test Execution issues on top of
 * XrayIssueMappingLoaderV1.
 */
public class XrayIssueMappingLoaderV2 extends XrayIssueMappingLoaderV1 implements XporterIssueMappingLoader {

	private static final Logger LOGGER = Logger.getLogger(XrayIssueMappingLoaderV2.class);

	/**
	 * Each step is added under its position "0", "1", ... and also under "First" and "Last"; with
	 * 3 steps the keys use 0, 1 and 2, "First" repeats step 0, "Last" repeats step 2, and
	 * TestStepsCount becomes 3.
	 */
	@Override
	public void getMappingFromTest(Map<String, Object> mappings, com.atlassian.jira.issue.Issue issue, ApplicationUser user, XporterDocGenParameters params, List<String> usedMappings, FieldMapperCache cache, Map<String, XporterFieldRetriever.Mapper> fieldRetriever, Map<String, Object> properties) {
		int index = 0;
		// Catching Throwable rather than Exception also covers linkage errors raised when the Xray
		// classes called here do not match the ones this code was built against.
		try {
			if (StaticAccessor.getXrayIntegrationService().isActive()) {
				LOGGER.debug("Loading data from Xray Test");
				index = 0;
				try {
					// Seeding the count means the key exists even when the service is missing or
					// the lookup throws; on success it is replaced by an Integer, so readers may
					// see either the String "0" or a number.
					mappings.put("TestStepsCount", "0");
					final TestStepService testStepService = ComponentAccessor.getOSGiComponentInstanceOfType(TestStepService.class);
					if (testStepService != null) {
						final List<TestStep> testSteps = testStepService.getIssueTestSteps(issue);
						for (final TestStep testStep : testSteps) {
							XporterFieldRetrieverUtils.addTestSteps(mappings, String.valueOf(index), testStep);

							if (index == 0) {
								XporterFieldRetrieverUtils.addTestSteps(mappings, "First", testStep);
							}

							// This is a separate check, not an else, so a test with a single step
							// is written under "0", "First" and "Last" alike.
							if (index == (testSteps.size() - 1)) {
								XporterFieldRetrieverUtils.addTestSteps(mappings, "Last", testStep);
							}

							index++;
						}
						mappings.put("TestStepsCount", testSteps.size());
					} else {
						LOGGER.error("TestService from Xray is not iniatialized.");
					}
				} catch (final Exception e) {
					LOGGER.error("An error as occurred while Xporter is geting test step info from Xray: " + e.getLocalizedMessage());
				}
			}
		} catch (final Throwable e) {
			LOGGER.error("The Xray version is not compatible with the Xporter for JIRA version. Please see http://docs.example/integrations", e);
		}
	}

	/**
	 * Status percentages are written for every Test Set, but the linked tests are loaded only when
	 * the template uses "Tests[" or "TestsCount".
	 */
	@Override
	public void getMappingFromTestSet(Map<String, Object> mappings, com.atlassian.jira.issue.Issue issue, ApplicationUser user, XporterDocGenParameters params, List<String> usedMappings, FieldMapperCache cache, Map<String, XporterFieldRetriever.Mapper> fieldRetriever, Map<String, Object> properties) {

		int index = 0;
		try {
			if (StaticAccessor.getXrayIntegrationService().isActive()) {
				LOGGER.debug("Loading data from Xray Test Set");
		
				final RavenIssueTypeService ravenIssueTypeService = ComponentAccessor.getOSGiComponentInstanceOfType(RavenIssueTypeService.class);
				if (ravenIssueTypeService.isTestSet(issue)){
					final TestRunExportService executionStatusService = ComponentAccessor.getOSGiComponentInstanceOfType(TestRunExportService.class);
					final ExecStatusBarBean execStatusarBean = executionStatusService.getTestSetStatus(issue);
					if (execStatusarBean.getStatuses() != null && execStatusarBean.getStatuses().size() > 0) {
						for (final TestExecStatusBean curStatus : execStatusarBean.getStatuses()) {
							// Each status name becomes a top-level key holding the percent as
							// text, for example 50 percent gives "50.0"; a status whose name
							// equals another mapping key overwrites that key.
							mappings.put(curStatus.getName(),new Double(curStatus.getStatusPercent()).toString());
						}
					}
				}
		
				// Checking usedMappings first skips the link lookup and per-test field mapping
				// when the template never reads them.
				if (ravenIssueTypeService.isTestSet(issue) && (FieldMapper.docContainsField(usedMappings, "Tests[") || FieldMapper.docContainsField(usedMappings, "TestsCount"))) {
					index = 0;
					try {
						mappings.put("TestsCount", "0");
						final RavenIssueLinkManager ravenIssueLinkManager = ComponentAccessor.getOSGiComponentInstanceOfType(RavenIssueLinkManager.class);
						if (ravenIssueLinkManager != null) {
							// Only outward links of the TESTSET_TEST type count as the set's
							// tests.
							final List<com.atlassian.jira.issue.Issue> testList = ravenIssueLinkManager.getOutwardIssueLinks(issue, RavenIssueLinkType.TESTSET_TEST);
							// A null or empty list leaves TestsCount at "0" and adds no Tests
							// entries.
							if ((testList != null) && (testList.size() > 0)) {
								mappings.put("TestsCount", testList.size());
								// Restricts the fields computed for each linked test to those the
								// template names under "Tests[".
								final List<String> testsFields = XporterFieldRetrieverUtils.getIterationMappings("Tests[", usedMappings);
								for (final Issue currTest : testList) {
									// Every field of a test gets the prefix "Tests[n].", so with 2
									// tests the keys use Tests[0]. and Tests[1]., Tests[First].
									// repeats test 0 and Tests[Last]. repeats test 1.
									mappings.putAll(FieldMapper.getDefaultMappings(currTest, "Tests[" + index + "].", user, cache,
											testsFields, fieldRetriever, params, properties));

									if (index == 0) {
										mappings.putAll(FieldMapper.getDefaultMappings(currTest, "Tests[First].", user, cache,
												testsFields, fieldRetriever, params, properties));
									}

									// With one linked test, both the First and Last aliases point
									// at it.
									if (index == testList.size() - 1) {
										mappings.putAll(FieldMapper.getDefaultMappings(currTest, "Tests[Last].", user, cache,
												testsFields, fieldRetriever, params, properties));
									}

									index++;
								}
							}

						} else {
							LOGGER.error("RavenIssueLinkManager from Xray is not iniatialized.");
						}
					} catch (final Exception e) {
						LOGGER.error("An error as occurred while Xporter is geting info from Xray: " + e.getLocalizedMessage());
					}
				}
			} else {
				LOGGER.debug("Xporter for JIRA is not able to communicate with Xray.");
			}
		} catch (final Throwable e) {
			LOGGER.error("The Xray version is not compatible with the Xporter for JIRA version. Please see http://docs.example/integrations", e);
		}
	}

	/**
	 * Sub-task Test Executions are handled the same way as ordinary ones.
	 */
	@Override
	public void getMappingFromTestExecution(Map<String, Object> mappings, com.atlassian.jira.issue.Issue issue, ApplicationUser user, XporterDocGenParameters params, List<String> usedMappings, FieldMapperCache cache, Map<String, XporterFieldRetriever.Mapper> fieldRetriever, Map<String, Object> properties) {
		int index = 0;
		try {
			if (StaticAccessor.getXrayIntegrationService().isActive()) {
				LOGGER.debug("Loading data from Xray Exectution");
				final RavenIssueTypeService ravenIssueTypeService = ComponentAccessor.getOSGiComponentInstanceOfType(RavenIssueTypeService.class);		
				if (ravenIssueTypeService.isTestExecution(issue) || ravenIssueTypeService.isSubTaskTestExecution(issue)) {
						// Status percentages and runs are both gathered only when the template
						// refers to "TestRuns[" or "TestRunsCount".
						if (FieldMapper.docContainsField(usedMappings, "TestRuns[") || FieldMapper.docContainsField(usedMappings, "TestRunsCount")) {
							LOGGER.debug("Start processing Test Execution");
							final TestRunExportService testRunExportService = ComponentAccessor.getOSGiComponentInstanceOfType(TestRunExportService.class);
		
							if (testRunExportService != null) {
								final TestRunStatusWrapperBean testExecutionBean = testRunExportService.getTestRunsFromTestExecution(issue);
								//Adding all existing statuses to the mapping lst
								LOGGER.debug("Start iterating Status percent values");
								final ExecStatusBarBean executionSatatus = testExecutionBean.getExecStatusBarBean();
								if (executionSatatus.getStatuses() != null && executionSatatus.getStatuses().size() > 0) {
									for (final TestExecStatusBean curStatus : executionSatatus.getStatuses()) {
										// Like the Test Set case, each status name is a top-level
										// key with its percent as text.
										mappings.put(curStatus.getName(), Double.toString(curStatus.getStatusPercent()));
									}
								}
		
								index = 0;
								LOGGER.debug("Start iterating Test Runs");
								// A null or empty run list adds no TestRuns entries, and the count
								// below then becomes 0.
								if (testExecutionBean.getTestRunEntryBeans() != null && (testExecutionBean.getTestRunEntryBeans().size() > 0)) {
									LOGGER.debug("There are: " + testExecutionBean.getTestRunEntryBeans().size() + " test runs.");
									LOGGER.debug("Test Runs iteration started.");
									LOGGER.debug("Start loading Test Runs for Test Exec: " + issue.getKey());
									// Restricts the fields computed for each run to those the
									// template names under "TestRuns[".
									List<String> testRunsFields = XporterFieldRetrieverUtils.getIterationMappings("TestRuns[", usedMappings);
		
									for (final TestRunEntryBean testRunEntryBean : testExecutionBean.getTestRunEntryBeans()) {
										// Each run's fields are prefixed "TestRuns[n].", and the
										// first and last runs are also written under the First and
										// Last aliases.
										mappings.putAll(getMappingForTestRuns(issue, testRunEntryBean, "TestRuns[" + index + "].", user,
												cache, testRunsFields, params, fieldRetriever, properties));
		
										if (index == 0) {
											mappings.putAll(getMappingForTestRuns(issue, testRunEntryBean, "TestRuns[First].", user,
													cache, testRunsFields, params, fieldRetriever, properties));
										}
		
										if (index == (testExecutionBean.getTestRunEntryBeans().size() - 1)) {
											mappings.putAll(getMappingForTestRuns(issue, testRunEntryBean, "TestRuns[Last].", user,
													cache, testRunsFields, params, fieldRetriever, properties));
										}
		
										index++;
									}
									LOGGER.debug("Test Runs iteration done.");
								}
		
								// After the loop index equals the number of runs processed, for
								// example 4 runs give 4; unlike the other counts this key is not
								// seeded, so it is absent if anything before here throws.
								mappings.put("TestRunsCount", index);
								LOGGER.debug("Test Execution processment done.");
							} else {
								LOGGER.error("testRunExportService is null");
							}
						}
				}

			} else {
				LOGGER.debug("Xporter for JIRA is not able to communicate with Xray.");
				return;
			}
		} catch (final Throwable e) {
			// Any failure after the status keys were written still leaves those keys in the map.
			LOGGER.error("The Xray version is not compatible with the Xporter for JIRA version. Please see http://docs.example/integrations", e);
		}
	}
}
