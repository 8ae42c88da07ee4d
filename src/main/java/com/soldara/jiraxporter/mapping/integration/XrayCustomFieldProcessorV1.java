/*
 * Turns an Xray custom field value into text, or into entries of a mappings map. Execution status
 * bar values become per-status percentages, and any other value uses its toString, with null
 * giving an empty string.
 */
package com.soldara.jiraxporter.mapping.integration;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.soldara.jiraxporter.mapping.integration.api.CustomFieldMappingLoader;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.TestExecStatusBean;

import java.util.Map;

import org.apache.log4j.Logger;

public class XrayCustomFieldProcessorV1 implements CustomFieldMappingLoader {

	private static final Logger LOGGER = Logger.getLogger(XrayCustomFieldProcessorV1.class);

	/**
	 * Example: statuses PASS 60.0 and FAIL 40.0 give "PASS: 60.0% , FAIL: 40.0% ". The space after
	 * each % comes before the comma, and the text ends in a space. An empty or null status list
	 * yields "".
	 */
	@Override
	public String process(Issue issue, CustomField customField) {

		Object cfValue = issue.getCustomFieldValue(customField);

		if(cfValue instanceof ExecStatusBarBean) {
			ExecStatusBarBean execStatusBarBean = (ExecStatusBarBean)cfValue;
			StringBuilder sbf = new StringBuilder();
			int statusIndex = 1;
			if(execStatusBarBean.getStatuses() != null && execStatusBarBean.getStatuses().size() > 0) {
				for(TestExecStatusBean curStatus : execStatusBarBean.getStatuses()) {
					if(statusIndex > 1) {
						sbf.append(", ");
					}
					sbf.append(curStatus.getName()).append(": ")
					.append(Double.toString(curStatus.getStatusPercent())).append("% ");
					statusIndex++;
				}
			}
			return sbf.toString();
		} else {
			return cfValue == null ? "" : cfValue.toString();
		}
	}

	/**
	 * Each status name becomes its own mapping key holding the bare percent, without a % sign. A
	 * later status with the same name overwrites the earlier one. The field name is used as key
	 * only for non-status values.
	 */
	@Override
	public void process(Issue issue, CustomField customField,
			Map<String, Object> mappings,
			XporterDocGenParameters xporterDocGenParameters) {

		Object cfValue = issue.getCustomFieldValue(customField);
		if(cfValue instanceof ExecStatusBarBean) {
			ExecStatusBarBean execStatusBarBean = (ExecStatusBarBean)cfValue;
			if(execStatusBarBean.getStatuses() != null && execStatusBarBean.getStatuses().size() > 0) {
				for(TestExecStatusBean curStatus : execStatusBarBean.getStatuses()) {
					mappings.put(curStatus.getName(), Double.toString(curStatus.getStatusPercent()));
				}
			}
		} else {
			mappings.put(customField.getName(), cfValue == null ? "" : cfValue.toString());
		}

	}

}
