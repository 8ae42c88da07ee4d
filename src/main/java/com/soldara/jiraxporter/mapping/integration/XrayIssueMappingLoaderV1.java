/*
 * Turns Xray test-management data into flat key/value mappings that a document template can
 * reference, one entry point for each Xray issue type. Each public entry point first checks that
 * the Xray integration is active, that the issue has the matching type, and that the template uses
 * one of the relevant field names. Only then does it call the Xray services and write keys such as
 * "TestRuns[0].Execution Status" into the caller's map. Test executions go through
 * getMappingForTestRuns for each run, which in turn calls getMappingForTestStepRuns for each step
 * result. Pre-condition and test-plan entry points only log a debug line.
 */
package com.soldara.jiraxporter.mapping.integration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.mapping.XporterFieldRetriever;
import com.soldara.jiraxporter.mapping.XporterFieldRetrieverUtils;
import com.soldara.jiraxporter.mapping.integration.api.XporterIssueMappingLoader;
import com.soldara.jiraxporter.utils.FieldMapper;
import com.soldara.jiraxporter.utils.FieldMapperCache;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.TestExecStatusBean;
import com.soldara.raven.beans.TestRunDefectBean;
import com.soldara.raven.beans.TestStepResultBean;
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
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

/**
 * Loader for one Xray API generation. Every list it exports gets a numbered entry, plus "First"
 * and "Last" aliases and a "...Count" key, so templates can address items by position or by end.
 */
public class XrayIssueMappingLoaderV1 implements XporterIssueMappingLoader {

	/**
	 * Openers end with "[" and the suffixes below start with "]". An index or the word First/Last
	 * fits between an opener and a suffix passed to the same helper call.
	 */
	private static final String ATTACHMENTS = "Attachments[";
	private static final String EVIDENCES = "Evidences[";
	private static final String TEST_STEPS_ATTACHMENTS = "TestStepsAttachments[";
	private static final String TEST_STEPS_EVIDENCES = "TestStepsEvidences[";
	
	private static final String FILE_URL = "].FileURL";
	
	private static final String AUTHOR = "].Author";

	private static final String SIZE = "].Size";
	
	private static final String NAME = "].Name";
	
	/**
	 * Bare field names like this one are also handed to FieldMapper.docContainsField, so a whole
	 * section is skipped when the template never names it.
	 */
	private static final String EXECUTION_EVIDENCES = "ExecutionEvidences[";

	private static final String TEST_STEPS_COUNT = "TestStepsCount";
	
	private static final String TEST_STEPS = "TestSteps[";
	
	private static final Logger LOGGER = Logger.getLogger(XrayIssueMappingLoaderV1.class);
	
	/**
	 * Get all the Raven test steps related to a Test
	 * @param mappings map receiving the generated mappings
	 * @param issue currently processed Issue
	 * @param user JIRA user doing the export
	 * @param usedMappings all the fields the DocGen has found
	 * @param cache cache used by Xporter
	 * @param fieldRetriever custom field retrievers available to the DocGen
	 */
	@Override
	public void getMappingFromTest(Map<String, Object> mappings, Issue issue, ApplicationUser user, XporterDocGenParameters params, List<String> usedMappings, FieldMapperCache cache, Map<String, XporterFieldRetriever.Mapper> fieldRetriever, Map<String, Object> properties) {
		// Position of the current step. It picks the "0", "1", … key and decides whether the
		// "First" and "Last" aliases are also written.
		int index = 0;
		try {
			// Catching Throwable further down means that Errors, not only Exceptions, raised while
			// touching the Xray classes are logged rather than propagated. An example is a linkage
			// failure against a different Xray API.
			if (StaticAccessor.getXrayIntegrationService().isActive()) {
				RavenIssueTypeService ravenIssueTypeService = ComponentAccessor.getOSGiComponentInstanceOfType(RavenIssueTypeService.class);
				LOGGER.debug("TestSteps Section: Xray is installed");
				// Both conditions must hold: the issue must be an Xray Test, and the template must
				// use either the step list or the step count. Otherwise the map is left untouched.
				if (ravenIssueTypeService.isTest(issue) && (FieldMapper.docContainsField(usedMappings, TEST_STEPS) ||
						FieldMapper.docContainsField(usedMappings, TEST_STEPS_COUNT)
						)) {
					index = 0;
					try{
						// Written first, as a String, so the template still finds a count if the
						// service is missing or the lookup throws. On success it is replaced by an
						// Integer.
						mappings.put(TEST_STEPS_COUNT, "0");
						TestStepService testStepService = ComponentAccessor.getOSGiComponentInstanceOfType(TestStepService.class);
						if (testStepService != null) {
							List<TestStep> testSteps = testStepService.getIssueTestSteps(issue);
							int testStepsSize = testSteps.size();
							for (TestStep testStep: testSteps) {
								// Each step is written once under its numeric position. With three
								// steps, step 0 also becomes "First", step 2 also becomes "Last",
								// and a single step gets all three keys.
								XporterFieldRetrieverUtils.addTestSteps(mappings, String.valueOf(index), testStep);
								if (index == 0) {
									XporterFieldRetrieverUtils.addTestSteps(mappings , "First", testStep);
								}
								if (index == (testStepsSize - 1)) {
									XporterFieldRetrieverUtils.addTestSteps(mappings , "Last", testStep);
								}
								index++;
							}
							// The final count is an Integer equal to the list size, not the String
							// placeholder. An empty step list therefore ends with 0 rather than
							// "0".
							mappings.put(TEST_STEPS_COUNT, new Integer(testSteps.size()));
						}else {
							LOGGER.error("TestService from Xray is not iniatialized.");
						}
					}catch (Exception e) {
						LOGGER.error("An error as occurred while Xporter is geting info from Xray: " + e.getLocalizedMessage());
					}
				} 
			}
		}catch (Throwable e) {
			LOGGER.error("The Xray version is not compatible with the Xporter for JIRA version. " +
					"Please see http://docs.vendor.example/display/XPORTER/Xporter+for+JIRA+Integrations#XporterforJIRAIntegrations-Xray-TestManagementinsideJIRA",
					e);
		}
	}

	
	/**
	 * Find the tests related to the Test Set
	 * @param mappings map receiving the generated mappings
	 * @param issue currently processed Issue
	 * @param user JIRA user doing the export
	 * @param usedMappings all the fields the DocGen has found
	 * @param cache cache used by Xporter
	 * @param fieldRetriever custom field retrievers available to the DocGen
	 */
	@Override
	public void getMappingFromTestSet(Map<String, Object> mappings, Issue issue, ApplicationUser user, XporterDocGenParameters params, List<String> usedMappings, FieldMapperCache cache, Map<String, XporterFieldRetriever.Mapper> fieldRetriever, Map<String, Object> properties) {
        // Position of the current Test inside the Test Set. It also drives the "Tests[First]." and
        // "Tests[Last]." aliases.
        int index = 0;
        try {
            if (StaticAccessor.getXrayIntegrationService().isActive()) {
                RavenIssueTypeService ravenIssueTypeService = ComponentAccessor.getOSGiComponentInstanceOfType(RavenIssueTypeService.class);
                LOGGER.debug("TestSteps Section: Xray is installed");
                // Runs only for Xray Test Set issues whose template uses the test list or the test
                // count.
                if (ravenIssueTypeService.isTestSet(issue) && (FieldMapper.docContainsField(usedMappings, "Tests[") || FieldMapper.docContainsField(usedMappings, "TestsCount"))) {
                    index = 0;
                    try {
                        // A String "0" placeholder. It is overwritten with the Integer size only
                        // when the link lookup returns a non-empty list, so null or empty results
                        // keep "0".
                        mappings.put("TestsCount", "0");
                        RavenIssueLinkManager ravenIssueLinkManager = ComponentAccessor.getOSGiComponentInstanceOfType(RavenIssueLinkManager.class);
                        if (ravenIssueLinkManager != null) {
                            // The Test Set's outward links of the TESTSET_TEST type give the
                            // member Tests, in the order the link manager returns them.
                            List<Issue> testList = ravenIssueLinkManager.getOutwardIssueLinks(issue, RavenIssueLinkType.TESTSET_TEST);
                            if (testList != null && testList.size() > 0) {
                                int testSetSize = testList.size();
                                mappings.put("TestsCount", testSetSize);
                                for (Issue currTest : testList) {
                                    // Each member Test is exported with the normal issue field
                                    // mappings under the prefix "Tests[n].". For example, the
                                    // second Test's summary would land under a key starting
                                    // "Tests[1].".
                                    mappings.putAll(FieldMapper.getDefaultMappings(currTest, "Tests[" + index + "].", user, cache, usedMappings, fieldRetriever, params, properties));
                                    if (index == 0) {
                                        mappings.putAll(FieldMapper.getDefaultMappings(currTest, "Tests[First].", user, cache, usedMappings, fieldRetriever, params, properties));
                                    }
                                    // With a single linked Test, index 0 equals testSetSize - 1,
                                    // so that Test is exported three times: under "0", "First" and
                                    // "Last".
                                    if (index == testSetSize - 1) {
                                        mappings.putAll(FieldMapper.getDefaultMappings(currTest, "Tests[Last].", user, cache, usedMappings, fieldRetriever, params, properties));
                                    }
                                    index++;
                                }

                            }

                        } else {
                            LOGGER.error("RavenIssueLinkManager from Xray is not iniatialized.");
                        }
                    } catch (Exception e) {
                        // Any Exception from the link lookup or the field mapping is logged. Tests
                        // mapped before the failure remain in the map, and the count already
                        // written stays in place.
                        LOGGER.error("An error as occurred while Xporter is geting info from Xray: " + e.getLocalizedMessage());
                    }
                }
            } else {
                LOGGER.debug("Xporter for JIRA is not able to communicate with Xray.");
            }
        } catch (Throwable e) {
            LOGGER.error(
                    "The Xray version is not compatible with the Xporter for JIRA version. " +
                            "Please see http://docs.vendor.example/display/XPORTER/Xporter+for+JIRA+Integrations#XporterforJIRAIntegrations-Xray-TestManagementinsideJIRA",
                    e);
        }
    }


	/**
	 * Gets all the test runs related to the Test execution
	 * @param mappings map receiving the generated mappings
	 * @param issue currently processed Issue
	 * @param user JIRA user doing the export
	 * @param usedMappings all the fields the DocGen has found
	 * @param cache cache used by Xporter
	 * @param fieldRetriever custom field retrievers available to the DocGen
	 */
	@Override
	public void getMappingFromTestExecution(Map<String, Object> mappings, Issue issue, ApplicationUser user, XporterDocGenParameters params, List<String> usedMappings, FieldMapperCache cache, Map<String, XporterFieldRetriever.Mapper> fieldRetriever, Map<String, Object> properties) {
		// Counts the exported Test Runs. After the loop it becomes the "TestRunsCount" value, so
		// it stays 0 when the execution has no runs.
		int index = 0;
		try {
			if (StaticAccessor.getXrayIntegrationService().isActive()) {
				RavenIssueTypeService ravenIssueTypeService = ComponentAccessor.getOSGiComponentInstanceOfType(RavenIssueTypeService.class);
				LOGGER.debug("TestSteps Section: Xray is installed");
				// Runs only for Xray Test Execution issues whose template uses the run list or the
				// run count.
				if (ravenIssueTypeService.isTestExecution(issue) && 
						(FieldMapper.docContainsField(usedMappings, "TestRuns[") ||
								FieldMapper.docContainsField(usedMappings, "TestRunsCount")
								)) {
					LOGGER.debug("Start processing Test Execution");
					TestRunExportService testRunExportService = ComponentAccessor.getOSGiComponentInstanceOfType(TestRunExportService.class);
					if (testRunExportService == null){
						LOGGER.error("testRunExportService is null");
					}
					index = 0;
					// One service call returns both the status-percentage bar and the list of run
					// entries. The code below reads these two parts independently.
					TestRunStatusWrapperBean testExecutionBean = testRunExportService.getTestRunsFromTestExecution(issue);
					LOGGER.debug("Start iterating Status percent values");
					ExecStatusBarBean executionSatatus = testExecutionBean.getExecStatusBarBean();
					if (executionSatatus.getStatuses() != null &&
							executionSatatus.getStatuses().size() > 0
							) {
						for (TestExecStatusBean curStatus : executionSatatus.getStatuses()) {
							// Status percentages are stored under the bare status name, with no
							// prefix, as Double.toString text. A status at 50 percent yields
							// "50.0". If two statuses share a name, the later one wins.
							mappings.put(curStatus.getName(),Double.toString(curStatus.getStatusPercent()));
						}
					}

					LOGGER.debug("Start iterating Test Runs");
					if (testExecutionBean.getTestRunEntryBeans() != null &&
							testExecutionBean.getTestRunEntryBeans().size() > 0
							) {
						LOGGER.debug("There are: " + testExecutionBean.getTestRunEntryBeans().size() +" test runs.");
						LOGGER.debug("Test Runs iteration started.");
						LOGGER.debug("Start loading Test Runs for Test Exec: " + issue.getKey());
						// Each run is expanded by getMappingForTestRuns into its own map, keyed
						// with the given prefix, and merged into the caller's map. The First and
						// Last calls rebuild the same run under alias prefixes.
						for (TestRunEntryBean testRunEntryBean: testExecutionBean.getTestRunEntryBeans()) {
							mappings.putAll(this.getMappingForTestRuns(issue, testRunEntryBean, "TestRuns[" + index + "].", user,
									cache, usedMappings, params, fieldRetriever, properties));
							if (index == 0) {
								mappings.putAll(this.getMappingForTestRuns(issue, testRunEntryBean, "TestRuns[First]." , user,
										cache, usedMappings, params, fieldRetriever, properties));
							}
							// The size is re-read on every pass; with four runs, index 3 is the
							// one that also becomes "TestRuns[Last].".
							if (index == (testExecutionBean.getTestRunEntryBeans().size() - 1)) {
								mappings.putAll(this.getMappingForTestRuns(issue, testRunEntryBean, "TestRuns[Last]." , user,
										cache, usedMappings, params, fieldRetriever, properties));
							}
							index++;
						}
						LOGGER.debug("Test Runs iteration done.");
					}
					// Stored as an Integer after the loop. It equals the number of runs exported,
					// or 0 when the list was null or empty.
					mappings.put("TestRunsCount", index);
					LOGGER.debug("Test Execution processment done.");
				}
			}else {
				LOGGER.debug("Xporter for JIRA is not able to communicate with Xray.");
			}
		}catch (Throwable e) {
			LOGGER.error("The Xray version is not compatible with the Xporter for JIRA version. " +
					"Please see http://docs.vendor.example/display/XPORTER/Xporter+for+JIRA+Integrations#XporterforJIRAIntegrations-Xray-TestManagementinsideJIRA",
					e);
		}
	}

	/**
	 * Builds the mappings of a single Test Run
	 * @param testExecution the Test Execution issue of the Test Run
	 * @param testRun container of the data about the Test Run
	 * @param prefix standard prefix for all the fields
	 * @param user JIRA user doing the export
	 * @param cache cache used by Xporter
	 * @param fieldsOnDoc all the fields the DocGen has found
	 */
	protected Map<String, Object> getMappingForTestRuns(Issue testExecution,
			TestRunEntryBean testRun,
			String prefix, ApplicationUser user, FieldMapperCache cache,
			List<String> fieldsOnDoc, XporterDocGenParameters xporterparameters, Map<String, XporterFieldRetriever.Mapper> fieldsRetriever , Map<String, Object> properties) throws XporterInterruptException {
		// The run's own Test issue supplies the base field mappings. Run-specific keys are then
		// added to the same result map under the same prefix, for example "TestRuns[0].Comment".
		LOGGER.debug("Get mappings for test run " + testRun.getTestKey() + "; Prefix:"+prefix);
		Map<String, Object> tempResult;
		LOGGER.debug("Loading Test from key: " + testRun.getTestKey());
		Issue testRunIssueMapping = ComponentAccessor.getIssueManager().getIssueObject(testRun.getTestKey());
		// This result map is the one every later section of this method writes into and the one
		// that is returned, so later keys replace any same-named keys from the base mapping.
		tempResult = FieldMapper.getDefaultMappings(testRunIssueMapping, prefix, user, cache, fieldsOnDoc, fieldsRetriever, xporterparameters, properties);
		LOGGER.debug("Loading custom mapping from Test Run");
		//Test Run Status
		tempResult.put(prefix + "Execution Status", XporterFieldRetrieverUtils.formatField(testRun.getStatus() != null ? testRun.getStatus().getName() : ""));
		//Executed By
		if (testRun.getExecBy() != null) {
			ApplicationUser executorUser = ComponentAccessor.getUserManager().getUserByKey(testRun.getExecByKey());
			LOGGER.debug("Loading user: " + testRun.getExecByKey());
			LOGGER.debug("Formatted user: " + XporterFieldRetrieverUtils.formatUserPickerField(executorUser));
			tempResult.put(prefix + "Executed By", XporterFieldRetrieverUtils.formatUserPickerField(executorUser));
		}else{
			tempResult.put(prefix + "Executed By", "");	
		}
		//Assignee
		if (testRun.getAssigneeKey() != null) {
			ApplicationUser assigneeUser = ComponentAccessor.getUserManager().getUserByKey(testRun.getAssigneeKey());
			LOGGER.debug("Loading user: " + testRun.getAssigneeKey());
			LOGGER.debug("Formatted user: " + XporterFieldRetrieverUtils.formatUserPickerField(assigneeUser));
			tempResult.put(prefix + "Assignee", XporterFieldRetrieverUtils.formatUserPickerField(assigneeUser));
		}else{
			tempResult.put(prefix + "Assignee", "");	
		}
		//StartDate
		ZonedDateTime zonedDateTime = null;
		// The logged-in user's JIRA time zone is used for both dates, so the exported start and
		// finish times are shown in that user's zone.
		TimeZone userTimeZone = ( (TimeZoneManager) ComponentAccessor.getComponentOfType(TimeZoneManager.class)).getLoggedInUserTimeZone();
		if (null != testRun.getStartDate()) {
			// The java.util.Date is turned into epoch milliseconds and then into a
			// threeten-backport ZonedDateTime in the user's zone, via the TimeZone ID string.
			zonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(testRun.getStartDate().getTime()), ZoneId.of(userTimeZone.getID()));
		}
		tempResult.put(prefix + "Started On", XporterFieldRetrieverUtils.formatField(zonedDateTime,properties,false));
		// Reset so that a run with a start date but no finish date passes null, not the start
		// time, to the "Finished On" formatter.
		zonedDateTime = null;
		if (null != testRun.getFinishDate()) {
			zonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(testRun.getFinishDate().getTime()), ZoneId.of(userTimeZone.getID()));
		}
		tempResult.put(prefix + "Finished On", XporterFieldRetrieverUtils.formatField(zonedDateTime,properties,false));
		//Comment
		tempResult.put(prefix + "Comment", XporterFieldRetrieverUtils.formatField(testRun.getComment()));
		// **************Pre Contidion**************
		if (FieldMapper.docContainsField(fieldsOnDoc, "PreCondition.")) {
			LOGGER.debug("Loading pre condition for test run");
			if (testRun.getPreConditionKeys() != null &&
					!testRun.getPreConditionKeys().isEmpty()) {
				LOGGER.debug("Loading Pre Condition...");
				Issue preConditionIssue = ComponentAccessor.getIssueManager().getIssueObject(testRun.getPreConditionKeys().get(0));
				LOGGER.debug("Loading PreCondition: " + testRun.getPreConditionKeys());
				List<String> preConditionFields = XporterFieldRetrieverUtils.getIterationMappings("PreCondition.", fieldsOnDoc);
				tempResult.putAll(FieldMapper.getDefaultMappings(preConditionIssue , prefix + "PreCondition.", user,
						cache, preConditionFields , fieldsRetriever, xporterparameters, properties));
			}
			LOGGER.debug("Loading pre condition for test run...done");
		}
		// **************Defects Associated with Steps**************
		int testRunIndex = 0;
		// The checks here and below look at the bare field name, such as "TestStepsDefects[",
		// regardless of the run prefix. The count key is written whenever the section is used,
		// even when the run has no defects.
		if (FieldMapper.docContainsField(fieldsOnDoc, "TestStepsDefects[") || FieldMapper.docContainsField(fieldsOnDoc, "TestStepsDefectsCount")) {
			LOGGER.debug("Loading TestStepsDefects from test run");
			if (testRun.getTestStepDefects() != null &&
					testRun.getTestStepDefects().size() > 0
					) {
				for (TestRunDefectBean testRunDefectBean : testRun.getTestStepDefects()) {
					// Each defect key is resolved to its JIRA issue and exported with the full
					// issue mappings under an indexed, First or Last sub-prefix of the run.
					Issue defectIssue = ComponentAccessor.getIssueManager().getIssueObject(testRunDefectBean.getKey());
					tempResult.putAll(FieldMapper.getDefaultMappings(defectIssue ,  prefix + "TestStepsDefects[" + testRunIndex + "].", user,
							cache, fieldsOnDoc, fieldsRetriever, xporterparameters, properties));
					if (testRunIndex == 0) {
						tempResult.putAll(FieldMapper.getDefaultMappings(defectIssue ,  prefix + "TestStepsDefects[" + "First" + "].", user,
								cache, fieldsOnDoc, fieldsRetriever, xporterparameters, properties));
					}
					if (testRunIndex == (testRun.getTestStepDefects().size() - 1)) {
						tempResult.putAll(FieldMapper.getDefaultMappings(defectIssue ,  prefix + "TestStepsDefects[" + "Last" + "].", user,
								cache, fieldsOnDoc, fieldsRetriever, xporterparameters, properties));
					}
					testRunIndex++;
				}
			}
			tempResult.put(prefix + "TestStepsDefectsCount", (testRunIndex));
		}
		// **************Defects Associated with the Execution**************
		testRunIndex = 0;
		LOGGER.debug("Loading Execution Defects from test run");
		if (FieldMapper.docContainsField(fieldsOnDoc, "ExecutionDefects[") || FieldMapper.docContainsField(fieldsOnDoc, "ExecutionDefectsCount")) {
			if (testRun.getExecutionDefectKeys() != null &&
					testRun.getExecutionDefectKeys().size() > 0
					) {
				// Same pattern as the step defects, but the source is the run-level list of defect
				// keys. For two keys the entries are "ExecutionDefects[0].",
				// "ExecutionDefects[1]." and the aliases First = 0 and Last = 1.
				for (String executionDefectKey : testRun.getExecutionDefectKeys()) {
					Issue executiondefectIssue = ComponentAccessor.getIssueManager().getIssueObject(executionDefectKey);
					tempResult.putAll(FieldMapper.getDefaultMappings(executiondefectIssue ,  prefix + "ExecutionDefects[" + testRunIndex + "].", user,
							cache, fieldsOnDoc, fieldsRetriever, xporterparameters, properties));
					if (testRunIndex == 0) {
						tempResult.putAll(FieldMapper.getDefaultMappings(executiondefectIssue ,  prefix + "ExecutionDefects[" + "First" + "].", user,
								cache, fieldsOnDoc, fieldsRetriever, xporterparameters, properties));
					}
					if (testRunIndex == (testRun.getExecutionDefectKeys().size() - 1)) {
						tempResult.putAll(FieldMapper.getDefaultMappings(executiondefectIssue ,  prefix + "ExecutionDefects[" + "Last" + "].", user,
								cache, fieldsOnDoc, fieldsRetriever, xporterparameters, properties));
					}
					testRunIndex++;
				}
			}
			tempResult.put(prefix + "ExecutionDefectsCount", (testRunIndex));
		}
		//**************ExecutionEvidences Associated with the Execution**************
		int attachIndex = 0;
		// Execution evidences are attachment beans rather than issues. Each is handed to the
		// helper together with the opener and the Size, Author, FileURL and Name suffixes, which
		// produce the per-file keys.
		if (FieldMapper.docContainsField(fieldsOnDoc, EXECUTION_EVIDENCES) || FieldMapper.docContainsField(fieldsOnDoc, "ExecutionEvidencesCount")) {
			LOGGER.debug("Loading ExecutionEvidences from test run");
			if (testRun.getExecutionEvidences() != null &&
					testRun.getExecutionEvidences().size() > 0
					) {
				for (AttachmentBean testRunAttachment : testRun.getExecutionEvidences()) {
					XporterFieldRetrieverUtils.addExecutionEvidences(tempResult, String.valueOf(attachIndex), EXECUTION_EVIDENCES, prefix,
							testRunAttachment, SIZE, AUTHOR, FILE_URL, NAME);
					if (attachIndex == 0) {
						XporterFieldRetrieverUtils.addExecutionEvidences(tempResult, "First", EXECUTION_EVIDENCES, prefix,
								testRunAttachment, SIZE, AUTHOR, FILE_URL, NAME);
					}
					if (attachIndex == (testRun.getExecutionEvidences().size() - 1)) {
						XporterFieldRetrieverUtils.addExecutionEvidences(tempResult, "Last", EXECUTION_EVIDENCES, prefix,
								testRunAttachment, SIZE, AUTHOR, FILE_URL, NAME);
					}
					attachIndex++;
				}
			}
			LOGGER.debug("There are " + attachIndex + " ExecutionEvidences");
			// The count is the number of evidences processed, so 0 for a null or empty list.
			tempResult.put(prefix + "ExecutionEvidencesCount", (attachIndex));
		}
		// **************Test Steps Evidences Associated with the Execution**************
		attachIndex = 0;
		if (FieldMapper.docContainsField(fieldsOnDoc, TEST_STEPS_EVIDENCES) || FieldMapper.docContainsField(fieldsOnDoc, "TestStepsEvidencesCount")) {
			if (testRun.getTestStepsEvidences() != null &&
					testRun.getTestStepsEvidences().size() > 0
					) {
				for (AttachmentBean testStepsEvidences : testRun.getTestStepsEvidences()) {
					XporterFieldRetrieverUtils.addTestStepEvidences(tempResult,
							String.valueOf(attachIndex), TEST_STEPS_EVIDENCES, prefix, testStepsEvidences, SIZE, AUTHOR, FILE_URL, NAME);
					if (attachIndex == 0) {
						XporterFieldRetrieverUtils.addTestStepEvidences(tempResult,
								"First", TEST_STEPS_EVIDENCES, prefix, testStepsEvidences, SIZE, AUTHOR, FILE_URL, NAME);
					}
					if (attachIndex == (testRun.getTestStepsEvidences().size() - 1)) {
						XporterFieldRetrieverUtils.addTestStepEvidences(tempResult,
								"Last", TEST_STEPS_EVIDENCES, prefix, testStepsEvidences, SIZE, AUTHOR, FILE_URL, NAME);
					}
					attachIndex++;
				}
			}
			LOGGER.debug("There are " + attachIndex + " TestStepsEvidences");
			tempResult.put(prefix + "TestStepsEvidencesCount", (attachIndex));
		}
		//**************Test Steps Attachments Associated with the Execution**************
		attachIndex = 0;
		if (FieldMapper.docContainsField(fieldsOnDoc, TEST_STEPS_ATTACHMENTS) || FieldMapper.docContainsField(fieldsOnDoc, "TestStepsAttachmentsCount")) {
			if (testRun.getTestStepsAttachments() != null &&
					testRun.getTestStepsAttachments().size() > 0
					) {
				for (AttachmentBean testStepsEvidences : testRun.getTestStepsAttachments()) {
					XporterFieldRetrieverUtils.addTestStepAttachments(tempResult, String.valueOf(attachIndex),
							TEST_STEPS_ATTACHMENTS, prefix, testStepsEvidences, SIZE, AUTHOR, FILE_URL, NAME);
					if (attachIndex == 0) {
						XporterFieldRetrieverUtils.addTestStepAttachments(tempResult,
								"First", TEST_STEPS_ATTACHMENTS, prefix, testStepsEvidences, SIZE, AUTHOR, FILE_URL, NAME);
					}
					if (attachIndex == (testRun.getTestStepsAttachments().size() - 1)) {
						XporterFieldRetrieverUtils.addTestStepAttachments(tempResult,
								"Last", TEST_STEPS_ATTACHMENTS, prefix, testStepsEvidences, SIZE, AUTHOR, FILE_URL, NAME);
					}
					attachIndex++;
				}
			}
			LOGGER.debug("There are " + attachIndex + " TestStepsAttachments");
			tempResult.put(prefix + "TestStepsAttachmentsCount", (attachIndex));
		}
		// **************Get Step Details**************
		LOGGER.debug("Loading Steps fro test run");
		int index = 0;
		// Step results are exported only when the template names the step list or the step count.
		// The count is then an Integer equal to the number of step results.
		if (FieldMapper.docContainsField(fieldsOnDoc, "TestSteps[") || FieldMapper.docContainsField(fieldsOnDoc, TEST_STEPS_COUNT)) {
			//get Steps Info
			if (testRun.getTestStepResultBeans() != null &&
					testRun.getTestStepResultBeans().size() > 0) {
				for (TestStepResultBean testStepResultBean : testRun.getTestStepResultBeans()) {
					// getMappingForTestStepRuns writes directly into tempResult, which is passed
					// in as its mapping argument, and returns that same map. The step keys
					// therefore exist as soon as the call returns.
					tempResult.putAll(this.getMappingForTestStepRuns(testStepResultBean, testRun, prefix + "TestSteps[" + index + "].", user,
							cache, tempResult, index, fieldsOnDoc, xporterparameters, fieldsRetriever, properties));
					if (index == 0) {
						// The First and Last aliases pass the real position, not 0 or size-1 as
						// text, so their StepNumber values match the numbered entry. For example,
						// "Last" of four steps has StepNumber 4.
						tempResult.putAll(this.getMappingForTestStepRuns(testStepResultBean, testRun, prefix + TEST_STEPS + "First" + "].", user,
								cache, tempResult, index, fieldsOnDoc, xporterparameters, fieldsRetriever, properties));
					}
					if (index == (testRun.getTestStepResultBeans().size() - 1)) {
						tempResult.putAll(this.getMappingForTestStepRuns(testStepResultBean, testRun, prefix + TEST_STEPS + "Last" + "].", user,
								cache, tempResult, index, fieldsOnDoc, xporterparameters, fieldsRetriever, properties));
					}
					index++;
				}
			}
			LOGGER.debug("There are " + index + " steps");
			tempResult.put(prefix + TEST_STEPS_COUNT, new Integer(index));
			LOGGER.debug("Creation of steps mapping done.");
		}
		// **************Get Requirements Associated with Run**************
		index = 0;
		if (FieldMapper.docContainsField(fieldsOnDoc, "Requirements[") || FieldMapper.docContainsField(fieldsOnDoc, "RequirementsCount")) {
			//get Requirements Keys
			if (testRun.getRequirementKeys() != null &&     
					testRun.getRequirementKeys().size() > 0) {
				for (String requirementKey : testRun.getRequirementKeys()) {
					Issue requirementIssue = ComponentAccessor.getIssueManager().getIssueObject(requirementKey);
					tempResult.putAll( FieldMapper.getDefaultMappings(requirementIssue, prefix + "Requirements[" + index + "].", user,
							cache, fieldsOnDoc, fieldsRetriever, xporterparameters, properties));
					if (index == 0) {
						tempResult.putAll(FieldMapper.getDefaultMappings(requirementIssue ,  prefix + "Requirements[" + "First" + "].", user,
								cache, fieldsOnDoc, fieldsRetriever, xporterparameters, properties));
					}
					if (index == (testRun.getRequirementKeys().size() - 1)) {
						tempResult.putAll(FieldMapper.getDefaultMappings(requirementIssue ,  prefix + "Requirements[" + "Last" + "].", user,
								cache, fieldsOnDoc, fieldsRetriever, xporterparameters, properties));
					}
					index++;
				}
			}
			LOGGER.debug("There are " + index + " requirements");
			tempResult.put(prefix + "RequirementsCount", index);
		}
		// **************Get Test Sets Associated with Run**************
		index = 0;
		if (FieldMapper.docContainsField(fieldsOnDoc, "TestSets[") || FieldMapper.docContainsField(fieldsOnDoc, "TestSetsCount")) {
			//get Test Set Keys
			if (testRun.getTestTestSetKeys() != null &&     
					!testRun.getTestTestSetKeys().isEmpty()) {
				// The Test Set keys come from the run entry itself. No Test Set link lookup is
				// done here.
				for (String testsetKey : testRun.getTestTestSetKeys()) {
					Issue testSetIssue = ComponentAccessor.getIssueManager().getIssueObject(testsetKey);
					tempResult.putAll(FieldMapper.getDefaultMappings(testSetIssue, prefix + "TestSets[" + index + "].", user,
							cache, fieldsOnDoc, fieldsRetriever, xporterparameters, properties));
					if (index == 0) {
						tempResult.putAll(FieldMapper.getDefaultMappings(testSetIssue ,  prefix + "TestSets[" + "First" + "].", user,
								cache, fieldsOnDoc, fieldsRetriever, xporterparameters, properties));
					}
					if (index == (testRun.getTestTestSetKeys().size() - 1)) {
						tempResult.putAll(FieldMapper.getDefaultMappings(testSetIssue ,  prefix + "TestSets[" + "Last" + "].", user,
								cache, fieldsOnDoc, fieldsRetriever, xporterparameters, properties));
					}
					index++;
				}
			}
			LOGGER.debug("There are " + index + " test sets");
			tempResult.put(prefix + "TestSetsCount", index);
		}
		LOGGER.debug("Finished copying cache results. Returning issue mappings.");
		// The returned map holds the base issue fields plus every run-specific section the
		// template asked for. The caller merges it into its own mappings.
		return tempResult;
	}

	/**
	 * Create the mapping for a TestStep run
	 * @param testStepResultBean result of the step in the Test Run
	 * @param prefix where's stored in the mapping the TestStepRun's keys
	 * @param mapping map receiving the step mappings
	 * @param index position of the step in the Test Run
	 * @return the given mapping with the step mappings added
	 * @throws XporterInterruptException 
	 */
	protected Map<String, Object> getMappingForTestStepRuns(
			TestStepResultBean testStepResultBean,
			TestRunEntryBean testRun,
			String prefix,
			ApplicationUser user,
			FieldMapperCache cache,
			Map<String, Object> mapping,
			int index,
			List<String> fieldsOnDoc,
			XporterDocGenParameters xporterparameters,
			Map<String, XporterFieldRetriever.Mapper> fieldsRetriever,
			Map<String, Object> properties
			) throws XporterInterruptException
	{
		//get Step number
		mapping.put(prefix + "StepNumber", index + 1);
		//Step
		mapping.put(prefix + "Step", testStepResultBean.getStep());
		//Data
		mapping.put(prefix + "Data", testStepResultBean.getData());
		//ExpectedResult
		mapping.put(prefix + "ExpectedResult", testStepResultBean.getResult());
		//Comment
		mapping.put(prefix + "Comment", testStepResultBean.getComment());
		//Status
		mapping.put(prefix + "Status", testStepResultBean.getStatus());
		// *****************DEFECTS ASSOC. WITH STEP ******************
		LOGGER.debug("Loading step defects");
		// Reused as the counter for defects, evidences and attachments in turn. It becomes each
		// section's Count value, which is written even when the template does not use that
		// section.
		int anotherIndex = 0;
		// Unlike the run-level sections, this one requires the item list to be non-empty and the
		// template to name "Defects["; otherwise nothing is looped and the count stays 0.
		if ((testStepResultBean.getDefects() != null &&
				testStepResultBean.getDefects().size() > 0)
				&& FieldMapper.docContainsField(fieldsOnDoc, "Defects["))
		{
			// Each step defect key is resolved to an issue and mapped under the step's prefix, for
			// example "TestRuns[0].TestSteps[2].Defects[0].".
			for (String defectKey: testStepResultBean.getDefects()) {
				Issue defectIssue = ComponentAccessor.getIssueManager().getIssueObject(defectKey);
				mapping.putAll(FieldMapper.getDefaultMappings(defectIssue, prefix + "Defects[" + anotherIndex + "].", user,
						cache, fieldsOnDoc, fieldsRetriever, xporterparameters, properties));
				if (anotherIndex == 0) {
					mapping.putAll(FieldMapper.getDefaultMappings(defectIssue ,  prefix + "Defects[" + "First" + "].", user,
							cache, fieldsOnDoc, fieldsRetriever, xporterparameters, properties));
				}
				if (anotherIndex == (testStepResultBean.getDefects().size() - 1)) {
					mapping.putAll(FieldMapper.getDefaultMappings(defectIssue ,  prefix + "Defects[" + "Last" + "].", user,
							cache, fieldsOnDoc, fieldsRetriever, xporterparameters, properties));
				}
				anotherIndex++;
			}
		}
		LOGGER.debug("There are " + anotherIndex + " defects");
		mapping.put(prefix + "DefectsCount", anotherIndex );
		// *****************EVIDENCES ASSOC. WITH STEP ******************
		LOGGER.debug("Loading step Evidences");
		// Reset so that the evidence indices and the evidence count start at 0 and do not carry
		// over the defect total.
		anotherIndex = 0;
		if ((testStepResultBean.getEvidences() != null &&
				testStepResultBean.getEvidences().size() > 0)
				&& FieldMapper.docContainsField(fieldsOnDoc, EVIDENCES)) {
			for (AttachmentBean evidence : testStepResultBean.getEvidences()) {
				XporterFieldRetrieverUtils.addTestStepEvidences(mapping,
					String.valueOf(anotherIndex), EVIDENCES, prefix, evidence, SIZE, AUTHOR, FILE_URL, NAME);
				if (anotherIndex == 0) {
					XporterFieldRetrieverUtils.addTestStepEvidences(mapping,
						"First", EVIDENCES, prefix, evidence, SIZE, AUTHOR, FILE_URL, NAME);
				}
				if (anotherIndex == (testStepResultBean.getEvidences().size() - 1)) {
					XporterFieldRetrieverUtils.addTestStepEvidences(mapping,
						"Last", EVIDENCES, prefix, evidence, SIZE, AUTHOR, FILE_URL, NAME);
				}
				anotherIndex++;
			}
		}
		LOGGER.debug("There are " + anotherIndex + " Evidences");
		mapping.put(prefix + "EvidencesCount", anotherIndex );
		// *****************ATTACH. ASSOC. WITH STEP ******************
		LOGGER.debug("Loading step attachaments");
		// Reset again for attachments. Each of the three step sections counts only its own list.
		anotherIndex = 0;
		if (testStepResultBean.getAttachments() != null &&
				testStepResultBean.getAttachments().size() > 0 &&
				FieldMapper.docContainsField(fieldsOnDoc, ATTACHMENTS)) {
			for (AttachmentBean attachaments: testStepResultBean.getAttachments()) {
				XporterFieldRetrieverUtils.addTestStepAttachments(mapping,
					String.valueOf(anotherIndex), ATTACHMENTS, prefix, attachaments, SIZE, AUTHOR, FILE_URL, NAME);
				if (anotherIndex == 0) {
					XporterFieldRetrieverUtils.addTestStepAttachments(mapping,
						"First", ATTACHMENTS, prefix, attachaments, SIZE, AUTHOR, FILE_URL, NAME);
				}
				if (anotherIndex == (testStepResultBean.getAttachments().size() - 1)) { 
					XporterFieldRetrieverUtils.addTestStepAttachments(mapping,
						"Last", ATTACHMENTS, prefix, attachaments, SIZE, AUTHOR, FILE_URL, NAME);
				}
				anotherIndex++;
			}
		}
		LOGGER.debug("There are " + anotherIndex + " attachaments");
		mapping.put(prefix + "AttachmentsCount", anotherIndex);
		// The returned map is the same object as the mapping argument, now holding this step's
		// keys.
		return mapping;
	}


	/**
	 * Pre Conditions are not iterable with this Xray version; only logs it.
	 */
	@Override
	public void getMappingFromPreConditions(Map<String, Object> mappings, Issue issue, ApplicationUser user, XporterDocGenParameters params, List<String> usedMappings, FieldMapperCache cache, Map<String, XporterFieldRetriever.Mapper> fieldRetriever, Map<String, Object> properties) {
		// Does nothing but log. The caller's map is not changed, so pre-condition placeholders
		// stay unfilled with this loader.
		LOGGER.debug("The preconditions aren't iterable on Xray Versions <2.2.0");
	}
	
	/**
	 * Test Plans are not iterable with this Xray version; only logs it.
	 */
	@Override
	public void getMappingFromTestPlans(Map<String, Object> mappings, Issue issue, ApplicationUser user, XporterDocGenParameters params, List<String> usedMappings, FieldMapperCache cache, Map<String, XporterFieldRetriever.Mapper> fieldRetriever, Map<String, Object> properties) {
		// Log-only stub. No test-plan keys are produced.
		LOGGER.debug("The test plans aren't iterable on Xray Versions <2.2.0");
	}

	/**
	 * Test Plans are not iterable with this Xray version; only logs it.
	 */
	@Override
	public void getTestExecutionsFromTestPlans(Map<String, Object> mappings, Issue issue, ApplicationUser user, XporterDocGenParameters params, List<String> usedMappings, FieldMapperCache cache, Map<String, XporterFieldRetriever.Mapper> fieldRetriever, Map<String, Object> properties) {
		// Log-only stub. Test executions of a test plan are not exported by this loader.
		LOGGER.debug("The test plans aren't iterable on Xray Versions <2.2.0");
	}

	/**
	 * Test Plans are not iterable with this Xray version; only logs it.
	 */
	@Override
	public void getTestsFromTestPlans(Map<String, Object> mappings, Issue issue, ApplicationUser user, XporterDocGenParameters params, List<String> usedMappings, FieldMapperCache cache, Map<String, XporterFieldRetriever.Mapper> fieldRetriever, Map<String, Object> properties) {
		// Log-only stub. Tests of a test plan are not exported by this loader.
		LOGGER.debug("The test plans aren't iterable on Xray Versions <2.2.0");
	}

}
