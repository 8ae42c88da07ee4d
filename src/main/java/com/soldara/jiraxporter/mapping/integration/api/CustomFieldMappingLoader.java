/*
 * Declares two process overloads over an issue and a custom field: one writes into a
 * caller-supplied values map, the other returns a String.
 */
package com.soldara.jiraxporter.mapping.integration.api;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;

import java.util.Map;

public interface CustomFieldMappingLoader {

	public void process(Issue testCase, CustomField field, Map<String, Object> values, XporterDocGenParameters parameters);

	public String process(Issue testCase, CustomField field);
}
