package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import java.util.Locale;

/**
 * Stand-in for Jira's authentication context (the current user of this thread).
 */
public interface JiraAuthenticationContext {

	ApplicationUser getLoggedInUser();

	ApplicationUser getUser();

	void setLoggedInUser(ApplicationUser user);

	I18nHelper getI18nHelper();

	Locale getLocale();
}
