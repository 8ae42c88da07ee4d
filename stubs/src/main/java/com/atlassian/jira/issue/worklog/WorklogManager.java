package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;
import java.util.List;

/**
 * Stand-in for Jira's work log manager.
 */
public interface WorklogManager {

	List<Worklog> getByIssue(Issue issue);
}
