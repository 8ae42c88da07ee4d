package com.atlassian.jira.config;

import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for Jira's locale manager.
 */
public interface LocaleManager {

	Set<Locale> getInstalledLocales();
}
