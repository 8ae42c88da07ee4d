package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;
import java.util.Collection;

/**
 * Stand-in for Jira's constants manager.
 */
public interface ConstantsManager {

	Collection<IssueType> getAllIssueTypeObjects();

	IssueType getIssueType(String id);
}
