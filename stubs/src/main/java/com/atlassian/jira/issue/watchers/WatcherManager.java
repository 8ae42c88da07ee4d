package com.atlassian.jira.issue.watchers;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for Jira's watcher manager.
 */
public interface WatcherManager {

	List<ApplicationUser> getWatchers(Issue issue, Locale locale);
}
