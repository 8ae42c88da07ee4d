package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for Jira's custom field manager.
 */
public interface CustomFieldManager {

	List<CustomField> getCustomFieldObjects();

	List<CustomField> getCustomFieldObjects(Issue issue);

	CustomField getCustomFieldObjectByName(String name);

	Collection<CustomField> getCustomFieldObjectsByName(String name);
}
