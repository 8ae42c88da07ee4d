package com.atlassian.jira.util;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Locale;

/**
 * Stand-in for Jira's i18n helper.
 */
public interface I18nHelper {

	Locale getLocale();

	String getText(String key);

	String getText(String key, String value1, String value2);

	/** Gives the i18n helper of a user or locale. */
	interface BeanFactory {

		I18nHelper getInstance(Locale locale);

		I18nHelper getInstance(ApplicationUser user);
	}
}
