package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import java.util.Collection;

/**
 * Stand-in for Jira's issue type scheme manager.
 */
public interface IssueTypeSchemeManager {

	Collection<IssueType> getIssueTypesForProject(Project project);
}
