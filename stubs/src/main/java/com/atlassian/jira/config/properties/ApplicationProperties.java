package com.atlassian.jira.config.properties;

import java.util.Locale;

/**
 * Stand-in for Jira's application properties.
 */
public interface ApplicationProperties {

	String getString(String key);

	String getDefaultBackedString(String key);

	String getEncoding();

	Locale getDefaultLocale();
}
