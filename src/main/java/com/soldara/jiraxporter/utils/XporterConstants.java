/*
 * Gathers the constants shared across the plugin: its plugin key, template and temp folder paths,
 * the REST context path, accepted document extensions, date patterns and formatters, login
 * parameter and header names, application labels and assorted numeric values. As fields of an
 * interface, every member is implicitly public, static and final, so code reads them as
 * XporterConstants.NAME without an instance, and the written modifiers change nothing.
 */
package com.soldara.jiraxporter.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

public interface XporterConstants {

	// Plugin ID
	public static final String PLUGIN_ID = "com.soldara.plugins.jiraxporter";

	// Templates dir folder
	public static final String XPORTER_TEMPLATES_DIR = "/ExporterTemplates";

	// Temp Dir
	public static final String XPORTER_TMP_DIR = "/tmp";

	public static final String CONST_RIGHT_SLASH = "/";

	// Constants related with requests
	public static final String REST_CONTEXT_PATH = "rest/jiraxporter/1.0/";

	public static final int CONST_DATETIME_SUBTRING_END_VALUE = 3;
	public static final int CONST_RESPONSE_STATUS_CODE = 400;
	public static final int CONST_EASYMAP_VALUE = 5;

	public static final int CONST_FILE_TYPE_VALUE = 5;
	public static final String REPORT_FILE_NAME = "issues";
	public static final String AUTOMATED_REPORT_NAME = "automatedReport";
	public static final String AUTOMATED_REPORT_ISSUE = "AUTOMATED_REPORT";

	/**
	 * Arrays.asList returns a fixed-size list, so callers can read it, but add or remove throws
	 * UnsupportedOperationException. Each entry includes the leading dot, so checks in the style
	 * of endsWith(".docx") match.
	 */
	public static final List<String> DOCEXTENSIONS = Arrays.asList(".docx", ".docm", ".dotx", ".dotm", ".odt", ".rtf", ".xlsx", ".xlsm");

	public static final int CONST_CUSTOMFIELD_NAME_SUBSTRING_LENGTH_VALUE = 7;
	public static final int CONST_CUSTOMFIELD_GET_SUBSTRING_VALUE = 5;

	// Constant to convert milisecond into second
	public static final double CONST_MILISECOND_PER_SECOND = 1000;

	/**
	 * Day comes first, then month and four-digit year. HH is the 24-hour clock, so an afternoon
	 * time prints as 14:07:09 rather than 02:07:09.
	 */
	public static final String DATETIME_FORMAT_PATTERN = "dd-MM-yyyy HH:mm:ss";
	public static final String DATE_FORMAT_PATTERN = "dd-MM-yyyy";

	/**
	 * Both formatters are built once, when the interface is initialised, and every caller shares
	 * the same instance.
	 */
	public static final DateFormat CONST_DATE_FORMAT = new SimpleDateFormat(DATE_FORMAT_PATTERN);
	public static final DateFormat CONST_DATE_FORMAT_WITH_SEC = new SimpleDateFormat(DATETIME_FORMAT_PATTERN);

	public static final int CONST_UNLIMITTED_USERS_APP_KEY = 999;
	/**
	 * Read once from the xporter.store.url system property at class initialisation, with the
	 * literal as the fallback. Setting the property afterwards does not change the value.
	 */
	public static final String STORE_BASE_URL = System.getProperty("xporter.store.url", "https://apps.vendor.example/JiraXporterStore");

	public static final int CONST_RENDER_RESULT_SUBSTRING = 3;
	public static final int CONST_RENDER_RESULT_SUBSTRING_LENGTH = 4;

	// Literals
	public static final String ZERO_VALUE_STRING = "0";

	// Constants related with the confluence content update
	public static final int CONST_CONFLUENCE_REQUEST_RESOURCE_CODE = 3;
	public static final String EMPTY_MAP = "";

	public static final String JIRA_SESSION_NAME = "JSESSIONID";
	public static final String XPORTER_SERVLET_USERNAME_PARAM = "os_username";
	public static final String XPORTER_SERVLET_PASSWORD_PARAM = "os_password";
	public static final String HEADER_AUTHORIZATION = "Authorization";

	public static final String XPORTER_THREAD_PREFIX = "Xporter-";
	public static final String JIRA_ATTACHMENTS_PATH = "/secure/attachment/";

	public static final int DEFAULT_VALUE_BULK_EXPORT = 10;

	public static final String APPLICATION_JIRA = "JIRA";
	public static final String APPLICATION_EXT_JIRA = "External JIRA";
	public static final String APPLICATION_CONFLUENCE = "Confluence";
	public static final String APPLICATION_EXT = "External";

	public static final String FTP_SERVER_TYPE = "FTP";

	public static final int VERSION_VALUE_MINOR = 11;
	public static final int VERSION_VALUE_MAJOR = 8;

	public static final String JIRA_USER_KEY_SUFFIX = "#JIRAUSERKEY#";

	public static final int CONST_ATLASSIAN_INSTANCE_MAX_USERS = 999;
	public static final int CONST_TASK_PROGRESS = 100;

	public static final int CONST_BUILD_NUMBER = 100050000;

	public static final int CONST_KEY_SIZE = 512;

	public static final String LAST_MAPPING = "Last";
	public static final String FIRST_MAPPING = "First";

	public static final String STRUCTURE_FOREST_ROW = "StructureForestRow";
}
