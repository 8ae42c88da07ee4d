/*
 * Fills the caller's mapping table with template keys and values for an exported issue. It reads
 * linked pre-conditions, test plans, test executions with their test runs, and the tests of a test
 * plan from OSGi services of the test-management add-on. Each entry point writes keyed entries
 * with an indexed prefix such as Tests[0]., plus First and Last aliases and a count key.
 * getTestExecutionsFromTestPlans merges the separate map that getMappingsFromTestExecution builds
 * for each execution. Per-issue field values come from FieldMapper.getDefaultMappings, and most
 * failures are logged rather than thrown, which can leave a partly filled table.
 */
package com.soldara.jiraxporter.mapping.integration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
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
import com.soldara.raven.export.service.XporterIntegrationService;
import com.soldara.raven.rest.api.testplan.beans.TestPlanTestBean;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds no state beyond the logger, and every method looks up its services through
 * ComponentAccessor on each call, so nothing carries over from one export to the next.
 */
public class XrayIssueMappingLoaderV22 extends XrayIssueMappingLoaderV2 implements XporterIssueMappingLoader {
    private static final Logger LOGGER = Logger.getLogger(XrayIssueMappingLoaderV22.class);

    /**
     * Writes field mappings for every outward pre-condition link of the issue. For example, three
     * pre-conditions give the prefixes PreConditions[0]., [1]. and [2]. The First alias repeats
     * slot 0, the Last alias repeats slot 2, and PreConditionsCount ends as 3.
     */
    @Override
    public void getMappingFromPreConditions(Map<String, Object> mappings, Issue issue, ApplicationUser user, XporterDocGenParameters params, List<String> usedMappings, FieldMapperCache cache, Map<String, XporterFieldRetriever.Mapper> fieldRetriever, Map<String, Object> properties) {
        RavenIssueLinkManager ravenIssueLinkManager = ComponentAccessor.getOSGiComponentInstanceOfType(RavenIssueLinkManager.class);
        List<Issue> preConditionList = ravenIssueLinkManager.getOutwardIssueLinks(issue, RavenIssueLinkType.TEST_PRECONDITION);
        // Placeholder so the count key exists before the loop runs; it is replaced by the integer
        // size after the loop.
        mappings.put("PreConditionsCount", "0");
        int index = 0;
        for (Issue precondition : preConditionList) {
            try {

                // The iteration mappings are recomputed for every pre-condition, although they
                // depend only on usedMappings.
                List<String> mappingSplited = XporterFieldRetrieverUtils.getIterationMappings("PreConditions", usedMappings);
                mappings.putAll(FieldMapper.getDefaultMappings(precondition, "PreConditions["+ index +"].", user, cache, mappingSplited, fieldRetriever , params, properties));
                // A single pre-condition is both index 0 and size-1, so it is written under its
                // numbered, First and Last prefixes.
                if (index == 0){
                    mappings.putAll(FieldMapper.getDefaultMappings(precondition, "PreConditions[First].", user, cache, mappingSplited, fieldRetriever , params, properties));
                }
                if (index == preConditionList.size() - 1){
                    mappings.putAll(FieldMapper.getDefaultMappings(precondition, "PreConditions[Last].", user, cache, mappingSplited, fieldRetriever , params, properties));
                }
                // The index advances only after all three writes succeed, so when an element is
                // interrupted the next pre-condition is written into the same numbered slot.
                index ++;
            } catch (XporterInterruptException e) {
                LOGGER.error( "An error occured while Xporter is getting the mapping from PreConditions", e);
            }
        }

        // The count is the size of the link list, so it includes any pre-condition whose mapping
        // was interrupted.
        mappings.put("PreConditionsCount",  preConditionList.size());
    }


    /**
     * Looks up, by issue key, the test plans that contain this test, and writes field mappings
     * under TestPlans[n]. with First and Last aliases and a TestPlansCount key.
     */
    @Override
    public void getMappingFromTestPlans(Map<String, Object> mappings, Issue issue, ApplicationUser user, XporterDocGenParameters params, List<String> usedMappings, FieldMapperCache cache, Map<String, XporterFieldRetriever.Mapper> fieldRetriever, Map<String, Object> properties) {
        int index = 0;
        try {
            // The string "0" stays as the count when the service is missing or when an exception
            // is thrown before the final size is written.
            mappings.put("TestPlansCount", "0");
            XporterIntegrationService xis = ComponentAccessor.getOSGiComponentInstanceOfType(XporterIntegrationService.class);
            // The OSGi lookup may return null when the service is unavailable; that case is only
            // logged, and no plan keys are written.
            if (xis != null) {
                List<Issue> testTestPlans = xis.getTestTestPlans(issue.getKey());
                List<String> testsFields = XporterFieldRetrieverUtils.getIterationMappings("TestPlans[", usedMappings);
                for (Issue issueTemp : testTestPlans) {
                    mappings.putAll(FieldMapper.getDefaultMappings(issueTemp, "TestPlans[" + String.valueOf(index) + "].", user, cache, testsFields, fieldRetriever, params, properties));
                    if (index == 0) {
                        mappings.putAll(FieldMapper.getDefaultMappings(issueTemp, "TestPlans[First].", user, cache, testsFields, fieldRetriever, params, properties));
                    }
                    // With two plans, index 1 equals size-1, so the second plan is also written
                    // under TestPlans[Last].
                    if (index == testTestPlans.size() - 1) {
                        mappings.putAll(FieldMapper.getDefaultMappings(issueTemp, "TestPlans[Last].", user, cache, testsFields, fieldRetriever, params, properties));
                    }

                    index++;
                }

                mappings.put("TestPlansCount", testTestPlans.size());

            }
            else {
                LOGGER.error( "TestService from Xray is not iniatialized.");
            }
        } catch (Exception e) {
            LOGGER.error("An error as occurred while Xporter is geting test plans info from Xray: " + e.getLocalizedMessage());
        }
    }

    /**
     * For a test plan, writes each of its test executions under TestExecutions[n]. with First and
     * Last aliases. Each execution gets both its run-level entries and its ordinary issue-field
     * entries, and TestExecutionsCount holds the number of executions.
     */
    @Override
    public void getTestExecutionsFromTestPlans(Map<String, Object> mappings, Issue issue, ApplicationUser user, XporterDocGenParameters params, List<String> usedMappings, FieldMapperCache cache, Map<String, XporterFieldRetriever.Mapper> fieldRetriever, Map<String, Object> properties) {
        int index = 0;
        try {
            mappings.put("TestExecutionsCount", "0");
            XporterIntegrationService xis = ComponentAccessor.getOSGiComponentInstanceOfType(XporterIntegrationService.class);
            if (xis != null) {
                List<Issue> testPlanTestExecutions = xis.getTestPlanTestExecutions(issue.getKey());
                List<String> testsFields = XporterFieldRetrieverUtils.getIterationMappings("TestExecutions[", usedMappings);
                for (Issue issueTemp : testPlanTestExecutions) {
                    // Run and status keys are merged first and field mappings second, so a key
                    // produced by both calls keeps the field-mapping value. The run lookup
                    // receives the full usedMappings, not the filtered testsFields.
                    mappings.putAll(getMappingsFromTestExecution(mappings, "TestExecutions["+ String.valueOf(index) +"].", issueTemp, user, params, usedMappings, cache, fieldRetriever, properties));
                    mappings.putAll(FieldMapper.getDefaultMappings(issueTemp, "TestExecutions[" + String.valueOf(index) + "].", user, cache, testsFields, fieldRetriever, params, properties));
                    if (index == 0) {
                        mappings.putAll(getMappingsFromTestExecution(mappings, "TestExecutions[First].", issueTemp, user, params, usedMappings, cache, fieldRetriever, properties));
                        mappings.putAll(FieldMapper.getDefaultMappings(issueTemp, "TestExecutions[First].", user, cache, testsFields, fieldRetriever, params, properties));
                    }
                    if (index == testPlanTestExecutions.size() - 1) {
                        mappings.putAll(getMappingsFromTestExecution(mappings, "TestExecutions[Last].", issueTemp, user, params, usedMappings, cache, fieldRetriever, properties));
                        mappings.putAll(FieldMapper.getDefaultMappings(issueTemp, "TestExecutions[Last].", user, cache, testsFields, fieldRetriever, params, properties));
                    }

                    index++;
                }

                // Written only when the service is present; otherwise the string placeholder "0"
                // remains.
                mappings.put("TestExecutionsCount", testPlanTestExecutions.size());
            }
            else {
                LOGGER.error( "TestService from Xray is not iniatialized.");
            }
        } catch (Exception e) {
            LOGGER.error("An error as occurred while Xporter is geting test plans info from Xray: " + e.getLocalizedMessage());
        }
    }
    /**
     * Builds and returns a fresh map instead of writing into the caller's table. Keys are formed
     * by prepending prefix to each execution status percentage and to each test run's mappings,
     * and a TestRunsCount key is added. The result is an empty map whenever the issue is not an
     * execution or the document does not ask for runs.
     */
    public Map<String, Object> getMappingsFromTestExecution(Map<String, Object> mappings, String prefix, Issue issue, ApplicationUser user, XporterDocGenParameters params, List<String> usedMappings, FieldMapperCache cache, Map<String, XporterFieldRetriever.Mapper> fieldRetriever, Map<String, Object> properties) {

        int index= 0;
        Map<String, Object> tempResult = new HashMap<String, Object>();
        try {
            // When the integration service reports itself inactive, the method returns at once
            // with the empty map and calls no other service.
            if (!StaticAccessor.getXrayIntegrationService().isActive()) {
                LOGGER.debug("Xporter for JIRA is not able to communicate with Xray.");
                return tempResult;
            }
            LOGGER.debug("Loading data from Xray Exectution");

            RavenIssueTypeService ravenIssueTypeService = ComponentAccessor.getOSGiComponentInstanceOfType(RavenIssueTypeService.class);

            // Fetches runs only for test execution issues or test execution sub-tasks, and only
            // when the document contains a TestRuns[ or TestRunsCount field, which avoids the
            // export-service call for documents that do not use runs.
            if ((ravenIssueTypeService.isTestExecution(issue) || ravenIssueTypeService.isSubTaskTestExecution(issue)) &&
                    (FieldMapper.docContainsField(usedMappings, "TestRuns[") || FieldMapper.docContainsField(usedMappings, "TestRunsCount"))) {
                LOGGER.debug("Start processing Test Execution");
                TestRunExportService testRunExportService = ComponentAccessor.getOSGiComponentInstanceOfType(TestRunExportService.class);
                if (testRunExportService != null) {
                    TestRunStatusWrapperBean testExecutionBean = testRunExportService.getTestRunsFromTestExecution(issue);

                    LOGGER.debug("Start iterating Status percent values");
                    ExecStatusBarBean executionSatatus =   testExecutionBean.getExecStatusBarBean();
                    // A null or empty status list writes nothing.
                    if ((executionSatatus.getStatuses() != null) && (executionSatatus.getStatuses().size()>0)) {
                        for (TestExecStatusBean curStatus : executionSatatus.getStatuses()) {
                            // For example, with prefix TestExecutions[0]. and a status named PASS
                            // at 50 percent, this writes the key TestExecutions[0].PASS with the
                            // string value 50.0.
                            tempResult.put(prefix+curStatus.getName(), Double.toString(curStatus.getStatusPercent()));
                        }
                    }
                    index = 0;
                    LOGGER.debug("Start iterating Test Runs");
                    if ((testExecutionBean.getTestRunEntryBeans() != null) && (testExecutionBean.getTestRunEntryBeans().size()>0)) {
                        LOGGER.debug("There are: "+testExecutionBean.getTestRunEntryBeans().size()+" test runs.");
                        LOGGER.debug("Test Runs iteration started.");
                        LOGGER.debug("Start loading Test Runs for Test Exec: "+ issue.getKey());

                        List<String> testRunsFields = XporterFieldRetrieverUtils.getIterationMappings("TestRuns[", usedMappings);

                        for (TestRunEntryBean testRunEntryBean : testExecutionBean.getTestRunEntryBeans()) {
                            // Run keys nest under the caller's prefix. For example, prefix
                            // TestExecutions[First]. gives TestExecutions[First].TestRuns[0]. for
                            // the first run.
                            tempResult.putAll(getMappingForTestRuns(issue, testRunEntryBean, prefix + "TestRuns["+ index +"].", user, cache, testRunsFields, params, fieldRetriever, properties));

                            if (index == 0) {
                                tempResult.putAll(getMappingForTestRuns(issue, testRunEntryBean, prefix + "TestRuns["+ "First" +"].", user, cache, testRunsFields, params, fieldRetriever, properties));
                            }
                            // The size is read again on every pass, and a single run is written
                            // under the 0, First and Last prefixes.
                            if (index == testExecutionBean.getTestRunEntryBeans().size() - 1) {
                                tempResult.putAll(getMappingForTestRuns(issue, testRunEntryBean, prefix + "TestRuns["+ "Last" +"].", user, cache, testRunsFields, params, fieldRetriever, properties));
                            }
                            index++;
                        }
                        LOGGER.debug("Test Runs iteration done.");
                    }
                    // After the loop the index equals the number of runs processed, or 0 when the
                    // run list was null or empty.
                    tempResult.put(prefix + "TestRunsCount", index);
                    LOGGER.debug("Test Execution processment done.");

                }
                else {
                    LOGGER.error("testRunExportService is null");
                    // Returns null instead of a map when the export service cannot be found,
                    // unlike every other exit, which returns tempResult.
                    return null;
                }
            }
        }
        catch (Throwable e) {
            // Any Throwable, including class-linkage errors raised when the add-on's API does not
            // match, is logged, and the entries collected before it are still returned.
            LOGGER.error( "The Xray version is not compatible with the Xporter for JIRA version. Please see http://docs.example/display/XPORTER/Xporter+for+JIRA+Integrations#XporterforJIRAIntegrations-Xray-TestManagementinsideJIRA", e);
        }
        return tempResult;
    }


    /**
     * For a test plan, writes overall status percentages under the bare status names. When the
     * document uses Tests[ or TestsCount, it also writes each test's latest status and field
     * mappings under Tests[n]. with First and Last aliases, and sets TestsCount.
     */
    @Override
    public void getTestsFromTestPlans(Map<String, Object> mappings, Issue issue, ApplicationUser user, XporterDocGenParameters params, List<String> usedMappings, FieldMapperCache cache, Map<String, XporterFieldRetriever.Mapper> fieldRetriever, Map<String, Object> properties) {

        int index = 0;

        // This index is kept apart from index because latest statuses come from the list of
        // plan-test beans, while field mappings come from a separately fetched list of test
        // issues.
        int indexLatestStatus = 0;

        try {
            if (StaticAccessor.getXrayIntegrationService().isActive()) {
                LOGGER.debug("Loading data from Xray Test Set");
                RavenIssueTypeService ravenIssueTypeService = ComponentAccessor.getOSGiComponentInstanceOfType(RavenIssueTypeService.class);


                // Status percentages from the test-set status use the status name alone as the
                // key, with no prefix, so a document reads them directly by status name.
                if (ravenIssueTypeService.isTestPlan(issue)) {
                    TestRunExportService executionStatusService = ComponentAccessor.getOSGiComponentInstanceOfType(TestRunExportService.class);

                    ExecStatusBarBean execStatusarBean = executionStatusService.getTestSetStatus(issue);


                    if ((execStatusarBean.getStatuses() != null) && (execStatusarBean.getStatuses().size()>0)) {
                        for (TestExecStatusBean curStatus : execStatusarBean.getStatuses()) {
                            mappings.put(curStatus.getName(), new Double(curStatus.getStatusPercent()).toString());
                        }
                    }
                }
                // The issue-type check is repeated here, so a non-plan issue gets neither status
                // keys nor test keys.
                if ((ravenIssueTypeService.isTestPlan(issue)) && (FieldMapper.docContainsField(usedMappings, "Tests[") || FieldMapper.docContainsField(usedMappings, "TestsCount"))) {
                    index = 0;
                    try {
                     // The string placeholder is replaced by the integer size only when the plan
                     // has at least one test.
                     mappings.put("TestsCount", "0");
                        RavenIssueLinkManager ravenIssueLinkManager = ComponentAccessor.getOSGiComponentInstanceOfType(RavenIssueLinkManager.class);
                    if (ravenIssueLinkManager != null) {
                        XporterIntegrationService xis = ComponentAccessor.getOSGiComponentInstanceOfType(XporterIntegrationService.class);



                        List<TestPlanTestBean> listTestsPlan = xis.generateTestPlanTestBeans(issue.getKey());


                        if ((listTestsPlan != null) && (listTestsPlan.size() > 0)) {

                            for (TestPlanTestBean testPlanTest : listTestsPlan) {

                                // For example, the third bean writes the key Tests[2].Latest
                                // Status; only this one field per test comes from the bean list.
                                mappings.put("Tests[" + indexLatestStatus + "].Latest Status", testPlanTest.getLatestStatus());

                                if (indexLatestStatus == 0) {
                                    mappings.put("Tests[First].Latest Status", testPlanTest.getLatestStatus());
                                }
                                if (indexLatestStatus == listTestsPlan.size() -1 ) {
                                    mappings.put("Tests[Last].Latest Status", testPlanTest.getLatestStatus());
                                }
                                indexLatestStatus++;

                            }
                        }


                        // These overall percentages are written under the same bare status-name
                        // keys as the earlier test-set status block, so the values from this call
                        // take their place.
                        ExecStatusBarBean overallExecStatus = xis.generateExecStatusBarBean(issue.getKey());

                        if ((overallExecStatus.getStatuses() != null) && (overallExecStatus.getStatuses().size()>0)) {
                            for (TestExecStatusBean curStatus : overallExecStatus.getStatuses()) {
                                mappings.put(curStatus.getName(), Double.toString(curStatus.getStatusPercent()));
                            }
                        }

                        List<Issue> testPlanTests = xis.getTestPlanTests(issue.getKey());

                        // A null or empty test list leaves TestsCount at "0" and writes no
                        // Tests[n]. field mappings.
                        if ((testPlanTests != null) && (testPlanTests.size() >0)) {
                            mappings.put("TestsCount", testPlanTests.size());

                            // The filtered field list is computed once per plan, outside the
                            // per-test loop.
                            List<String> testsFields = XporterFieldRetrieverUtils.getIterationMappings("Tests[", usedMappings);

                            for (Issue currTest : testPlanTests) {
                                mappings.putAll(FieldMapper.getDefaultMappings(currTest, "Tests["+index+"].", user, cache, testsFields, fieldRetriever, params, properties));
                                if (index == 0) {
                                    mappings.putAll(FieldMapper.getDefaultMappings(currTest, "Tests[First].", user, cache, testsFields, fieldRetriever, params, properties));
                                }
                                if (index == testPlanTests.size() - 1) {
                                    mappings.putAll(FieldMapper.getDefaultMappings(currTest, "Tests[Last].", user, cache, testsFields, fieldRetriever, params, properties));
                                }
                                index ++;
                            }
                            // Repeats the size already written before the loop, so the count is
                            // correct whether or not the loop finished.
                            mappings.put("TestsCount", testPlanTests.size());
                        }
                    }
                    else {
                        LOGGER.error( "RavenIssueLinkManager from Xray is not iniatialized.");
                    }
                    } catch (Exception e) {
                        // Only ordinary exceptions from the Tests section end here, so the status
                        // keys written before it are kept; errors that are not Exceptions
                        // propagate to the outer handler.
                        LOGGER.error("An error as occurred while Xporter is geting info from Xray: " + e.getLocalizedMessage());
                    }
                }
            }
            else {
                // An inactive integration leaves the mappings untouched, including the absence of
                // a TestsCount key.
                LOGGER.debug("Xporter for JIRA is not able to communicate with Xray.");
            }
        }
        catch (Throwable e) {
            // Catches every Throwable not handled by the inner block, such as linkage errors from
            // an incompatible add-on API, and the method ends with whatever entries were already
            // written.
            LOGGER.error( "The Xray version is not compatible with the Xporter for JIRA version. Please see http://docs.example/display/XPORTER/Xporter+for+JIRA+Integrations#XporterforJIRAIntegrations-Xray-TestManagementinsideJIRA", e);
        }

    }

}
