/*
 * Extends XrayCustomFieldProcessorV2 with text output for the test plan field, used only when the
 * parent returns an empty string. The map variant adds nothing and delegates to the parent.
 */
package com.soldara.jiraxporter.mapping.integration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.soldara.jiraxporter.mapping.integration.api.CustomFieldMappingLoader;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class XrayCustomFieldProcessorV22 extends XrayCustomFieldProcessorV2 implements CustomFieldMappingLoader {

	private static final Logger LOGGER = Logger.getLogger(XrayCustomFieldProcessorV22.class);

	@Override
	public String process(Issue issue, CustomField customField) {

		String customFieldType = customField.getCustomFieldType().getKey();
		CustomFieldManager cfm = ComponentAccessor.getCustomFieldManager();
		// The parent returns "" for unknown keys, failed type checks or empty status lists. Only
		// then is the test plan key checked, and a status key with an empty result still ends in
		// "".
		String processCustomField = super.process(issue, customField);
		if (!processCustomField.equalsIgnoreCase("")) {
			return processCustomField;
		}

		// Test Plans
		if (customFieldType.equals("com.soldara.plugins.xray:test-plan-custom-field")) {
			@SuppressWarnings("unchecked")
			List<String> testPlansList = (List<String>) cfm.getCustomFieldObjectByName(customField.getName()).getValue(issue);
			StringBuffer sbf = new StringBuffer();
			if(testPlansList != null && testPlansList.size() > 0) {
				for(Object testPlan : testPlansList) {
					// Non-String elements are skipped, and the separator is added only after
					// something was written: ["A", 7, "B"] gives "A, B".
					if(testPlan instanceof String) {
						if(sbf.length() > 0)
							sbf.append(", ");
						sbf.append((String)testPlan);
					}
				}
			}
			return sbf.toString();
		} else {
			return "";
		}
	}

	@Override
	public void process(Issue issue, CustomField customField,
			Map<String, Object> mappings,
			XporterDocGenParameters xporterDocGenParameters) {

		// Test plan values are never added to mappings; only the parent's status entries are
		// written.
		super.process(issue, customField, mappings, xporterDocGenParameters);

	}

}
