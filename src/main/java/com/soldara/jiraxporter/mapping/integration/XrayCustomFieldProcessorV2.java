/*
 * Resolves Xray status custom fields by their type key, asking Xray services for live status
 * instead of reading the stored field value. Services are fetched from the OSGi container on each
 * call. Each branch runs only when the issue passes the matching type check; otherwise the result
 * is an empty string. The map variant handles only the test set and test execution keys.
 */
package com.soldara.jiraxporter.mapping.integration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.soldara.jiraxporter.mapping.integration.api.CustomFieldMappingLoader;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.TestExecStatusBean;
import com.soldara.raven.export.beans.TestRunStatusWrapperBean;
import com.soldara.raven.export.service.TestRunExportService;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Map;

import org.apache.log4j.Logger;

public class XrayCustomFieldProcessorV2 implements CustomFieldMappingLoader {

	private static final Logger LOGGER = Logger.getLogger(XrayCustomFieldProcessorV2.class);

	@Override
	public String process(Issue issue, CustomField customField) {

		// Branches are chosen by exact type key; any other key falls through to the final empty
		// string.
		String customFieldType = customField.getCustomFieldType().getKey();
		// Test Set Status
		if (customFieldType.equals("com.soldara.plugins.xray:test-set-status-custom-field")) {
			// For a non test-set issue this branch returns "" right away, without reaching the
			// other branches.
			if (((RavenIssueTypeService) ComponentAccessor
					.getOSGiComponentInstanceOfType(RavenIssueTypeService.class)).isTestSet(issue)) {
				TestRunExportService testRunExportService = (TestRunExportService) ComponentAccessor
						.getOSGiComponentInstanceOfType(TestRunExportService.class);
				// The status text uses the same format as XrayCustomFieldProcessorV1, e.g. "PASS:
				// 60.0% , FAIL: 40.0% ".
				ExecStatusBarBean execStatusBarBean = testRunExportService.getTestSetStatus(issue);
				StringBuilder sbd = new StringBuilder();
				int statusIndex = 1;

				if (execStatusBarBean.getStatuses() != null && execStatusBarBean.getStatuses().size() > 0) {
					for (TestExecStatusBean curStatus : execStatusBarBean.getStatuses()) {
						if (statusIndex > 1) {
							sbd.append(", ");
						}
						sbd.append(curStatus.getName()).append(": ")
								.append(new Double(curStatus.getStatusPercent()).toString()).append("% ");
						statusIndex++;
					}
				}
				return sbd.toString();
			} else {
				return "";
			}
		}

		// Test Execution Status
		else if (customFieldType.equals("com.soldara.plugins.xray:test-execution-status-custom-field")) {
			// An issue that is not a test execution falls out of this branch to the final return
			// "".
			if (((RavenIssueTypeService) ComponentAccessor
					.getOSGiComponentInstanceOfType(RavenIssueTypeService.class)).isTestExecution(issue)) {
				TestRunExportService testRunExportService = (TestRunExportService) ComponentAccessor
						.getOSGiComponentInstanceOfType(TestRunExportService.class);
				if (testRunExportService == null) {
					LOGGER.error("testRunExportService is null");
				}
				StringBuilder sbf = new StringBuilder();
				TestRunStatusWrapperBean testExecutionBean = testRunExportService.getTestRunsFromTestExecution(issue);
				LOGGER.debug("Start iterating Status percent values");
				ExecStatusBarBean executionSatatus = testExecutionBean.getExecStatusBarBean();
				if (executionSatatus.getStatuses() != null && executionSatatus.getStatuses().size() > 0) {
					int statusIndex = 1;
					for (TestExecStatusBean curStatus : executionSatatus.getStatuses()) {
						if (statusIndex > 1) {
							sbf.append(", ");
						}
						sbf.append(curStatus.getName()).append(": ").append(Double.toString(curStatus.getStatusPercent()))
								.append("% ");
						statusIndex++;
					}
				}
				return sbf.toString();
			}
		}

		// Test Run Status
		else if (customFieldType.equals("com.soldara.plugins.xray:test-run-status-custom-field")) {
			if (((RavenIssueTypeService) ComponentAccessor
					.getOSGiComponentInstanceOfType(RavenIssueTypeService.class)).isTest(issue)) {
				TestRunExportService testRunExportService = (TestRunExportService) ComponentAccessor
						.getOSGiComponentInstanceOfType(TestRunExportService.class);

				// The service's status string is returned unchanged.
				return testRunExportService.getTestRunStatus(issue);
			}
		}

		// Requirement-Test Status
		else if (customFieldType.equals("com.soldara.plugins.xray:requirement-version-test-status-custom-field")) {
			// Here the issue type check comes from TestRunExportService.isRequirement, not from
			// RavenIssueTypeService.
			if (((TestRunExportService) ComponentAccessor
					.getOSGiComponentInstanceOfType(TestRunExportService.class)).isRequirement(issue)) {
				TestRunExportService testRunExportService = (TestRunExportService) ComponentAccessor
						.getOSGiComponentInstanceOfType(TestRunExportService.class);

				return testRunExportService.getRequirementStatus(issue);
			}
		}

		// An empty string means no value; XrayCustomFieldProcessorV22 relies on this to try its
		// own field type.
		return "";
	}

	@Override
	public void process(Issue issue, CustomField customField,
			Map<String, Object> mappings,
			XporterDocGenParameters xporterDocGenParameters) {

		String customFieldType = customField.getCustomFieldType().getKey();

		// Test Set Status
		if (customFieldType.equals("com.soldara.plugins.xray:test-set-status-custom-field")) {
			if (((RavenIssueTypeService) ComponentAccessor
					.getOSGiComponentInstanceOfType(RavenIssueTypeService.class)).isTestSet(issue)) {
				TestRunExportService testRunExportService = (TestRunExportService) ComponentAccessor
						.getOSGiComponentInstanceOfType(TestRunExportService.class);
				ExecStatusBarBean execStatusBarBean = testRunExportService.getTestSetStatus(issue);

				if(execStatusBarBean.getStatuses() != null && execStatusBarBean.getStatuses().size() > 0) {
					for(TestExecStatusBean curStatus : execStatusBarBean.getStatuses()) {
						// Keys are status names and values are bare percents. Statuses of
						// different fields exported into the same map share keys, so later writes
						// overwrite earlier ones.
						mappings.put(curStatus.getName(), Double.toString(curStatus.getStatusPercent()));
					}
				}
			}
		}

		// Test Execution Status
		if (customFieldType.equals("com.soldara.plugins.xray:test-execution-status-custom-field")) {
			if (((RavenIssueTypeService) ComponentAccessor
					.getOSGiComponentInstanceOfType(RavenIssueTypeService.class)).isTestExecution(issue)) {
				TestRunExportService testRunExportService = (TestRunExportService) ComponentAccessor
						.getOSGiComponentInstanceOfType(TestRunExportService.class);
				if (testRunExportService == null) {
					LOGGER.error("testRunExportService is null");
				}
				@SuppressWarnings("unused")
				StringBuffer sbf = new StringBuffer();
				TestRunStatusWrapperBean testExecutionBean = testRunExportService.getTestRunsFromTestExecution(issue);
				LOGGER.debug("Start iterating Status percent values");
				ExecStatusBarBean executionSatatus = testExecutionBean.getExecStatusBarBean();
				if (executionSatatus.getStatuses() != null && executionSatatus.getStatuses().size() > 0) {
					for (TestExecStatusBean curStatus : executionSatatus.getStatuses()) {
						mappings.put(curStatus.getName(), Double.toString(curStatus.getStatusPercent()));
					}
				}
			}
		}

	}

}
