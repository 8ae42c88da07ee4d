package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.Issue;
import java.util.List;

/**
 * Stand-in for Jira's change history manager.
 */
public interface ChangeHistoryManager {

	List<ChangeHistoryItem> getAllChangeItems(Issue issue);
}
