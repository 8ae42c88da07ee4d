/*
 * A key is its string value, so these entries are matched by their strings and not by the constant
 * names. DEFAULT_OUTPUT_FORMAT_KEY, for example, holds "DEFAULT_OUTPUT_FORMATT", and the string
 * must stay exactly as written.
 */
package com.soldara.jiraxporter.utils;

/**
 * Constants for configuration keys.
 */
public interface XporterSettingsKeys {
	/**
	 * As interface fields, these are implicitly static and final whether or not the modifiers are
	 * written.
	 */
	public static final String DB_VERSION_KEY = "DB_VERSION";
	
	public static final String DEFAULT_TEMPLATE_KEY = "DEFAULT_TEMPLATE";
	public static final String DEFAULT_OUTPUT_FORMAT_KEY = "DEFAULT_OUTPUT_FORMATT";
	public static final String OUTPUT_FORMAT_TYPES_SELECTED_KEY = "OUTPUT_FORMAT_TYPES_SELECTED";
	public static final String DEFAULT_SERVER_KEY = "DEFAULT_SERVER";
	public static final String JIRA_XPORTER_LICENSE_KEY_KEY = "JIRA_XPORTER_LICENSE_KEY";
	public static final String BULK_EXPORT_BREAK_PAGES_KEY = "BULK_EXPORT_BREAK_PAGES";
	public static final String ENABLE_ALL_PROJECTS_AND_USERS_KEY = "ENABLE_ALL_PROJECTS_AND_USERS";
	public static final String ENABLE_SINGLE_ISSUE_VIEW_PANEL_KEY = "ENABLE_SINGLE_ISSUE_VIEW_PANEL";
	public static final String BULK_EXPORT_ISSUES_LIMIT_KEY = "BULK_EXPORT_ISSUES_LIMIT";
	public static final String ALLOW_ANONYMOUS_REQUESTS_KEY = "ALLOW_ANONYMOUS_REQUESTS";
	public static final String BULK_EXPORT_SIMULTANEOUS_REQUESTS_KEY = "BULK_EXPORT_SIMULTANEOUS_REQUESTS";
	public static final String XPORTER_MENU_VISIBILITY_KEY = "XPORTER_MENU_VISIBILITY";
	public static final String EXPORT_ATTACHMENTS_KEY = "EXPORT_ATTACHMENTS";
	public static final String XPORTER_SECURITY_KEY = "XPORTER_SECURITY";
	/**
	 * The last three constants drop the _KEY suffix but hold keys the same way; each string equals
	 * its constant name.
	 */
	public static final String ENABLE_XPORTER_FOR_JSD  = "ENABLE_XPORTER_FOR_JSD";
	public static final String ENABLE_AUTOMATED_REPORTS =  "ENABLE_AUTOMATED_REPORTS";
	public static final String ENABLE_XPORTER_FOR_STRUCTURE =  "ENABLE_XPORTER_FOR_STRUCTURE";



	
}
