/*
 * Looks up the locale that Jira's i18n helper factory gives for a user and returns its text form,
 * returning null both when there is no user and when the helper has no locale.
 */
package com.soldara.jiraxporter.utils;

import java.util.Locale;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Helpers for translated Jira texts.
 */
public final class TranslationUtils {

	private TranslationUtils() {
	}

	/**
	 * @param user the user whose language is wanted, or null
	 * @return the user's locale as text (for example "en_US"), or null when there is no user or locale
	 */
	public static String currentLocaleAsString(ApplicationUser user) {
		if (user == null) {
			return null;
		}
		Locale locale = ComponentAccessor.getI18nHelperFactory().getInstance(user).getLocale();
		return locale == null ? null : locale.toString();
	}
}
