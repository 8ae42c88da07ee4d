package com.atlassian.jira.timezone;

import com.atlassian.jira.user.ApplicationUser;
import java.util.TimeZone;

/**
 * Stand-in for Jira's time zone manager.
 */
public interface TimeZoneManager {

	TimeZone getLoggedInUserTimeZone();

	TimeZone getTimeZoneforUser(ApplicationUser user);
}
