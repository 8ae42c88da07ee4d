package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import java.util.Map;

/**
 * Stand-in for Jira's custom field.
 */
public interface CustomField extends NavigableField {

	Long getIdAsLong();

	String getUntranslatedName();

	CustomFieldType getCustomFieldType();

	Object getValue(Issue issue);

	String getViewHtml(FieldLayoutItem fieldLayoutItem, CustomFieldParams params, Issue issue, Map<String, Object> displayParams);
}
