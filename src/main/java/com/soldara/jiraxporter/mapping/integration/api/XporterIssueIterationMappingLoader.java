/*
 * Declares one callback that takes a values map, a worklog entry, preformatted time-spent text and
 * a user.
 */
package com.soldara.jiraxporter.mapping.integration.api;

import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

public interface XporterIssueIterationMappingLoader {

	void mapWorkLog(Map<String, Object> values, Worklog entry, String timeSpentFormatted, ApplicationUser user);

}
