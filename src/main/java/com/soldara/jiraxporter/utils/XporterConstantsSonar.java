/*
 * Holds string literals used as JSON member names, placeholder fragments and message keys, all
 * implicitly public static final. Fragments ending in "[" pair with fragments starting with "]."
 * around an index, so COMMENTS + 0 + AUTHOR yields "Comments[0].Author".
 */
package com.soldara.jiraxporter.utils;

public interface XporterConstantsSonar {

	String PLANS_STRING = "].Plans[";
	/**
	 * This regular expression matches a double quote at the start or at the end of a string. For
	 * example, "\"abc\"".replaceAll(SPECIAL_CHARACTERS, "") gives abc and leaves inner quotes
	 * untouched.
	 */
	String SPECIAL_CHARACTERS = "^\"|\"$";
	String URL_JSON_TO_STRING = "url";
	String BUILD_STRING = "build";
	String REPOSITORY_STRING = "repository";
	String STASH = "stash";
	String BY_INSTANCE_TYPE = "byInstanceType";
	String COUNT = "count";
	String OVERALL_STRING = "overall";
	String ACTIVITY_ENTRIES = "ActivityEntries[";
	String STATUS_TRANSITIONS = "StatusTransitions[";
	String URL = "].URL";
	String SUMMARY = "].Summary";
	String LINKS = "Links[";
	String WORKLOGS = "Worklogs[";
	String IMAGES = "Images[";
	String ATTACHMENTS = "Attachments[";
	String NAME2 = "].Name";
	String COMPONENTS = "Components[";
	String CREATED = "].Created";
	String AUTHOR = "].Author";
	String COMMENTS = "Comments[";
	String NAME = "name";
	String PAGE_ID = "pageId";
	String SPACE_KEY = "spaceKey";
	String CONFLUENCE_ID = "confluenceId";
	String PASSWORD = "password";
	String USERNAME = "username";
	String PORT = "port";
	String HOST = "host";
	String PATH = "path";
	String A_SQL_EXCEPTION_HAS_OCCURED = "A sql exception has occured.";
	String JIRAXPORTER_COMMON_MESSAGE_ERROR = "jiraxporter.common.message.error";
	String JIRAXPORTER_COMMON_SQL_ERROR = "jiraxporter.common.sql.error";
	String JIRAXPORTER_ADMIN_TEMPLATEMANAGEMENT_MESSAGE_TEMPLATE_DELETE_ERROR_ABSENT = "jiraxporter.admin.templatemanagement.message.template.delete.error.absent";
	String JIRAXPORTER_COMMON_GENERAL_ERROR_TASK = "jiraxporter.common.general.error.task";

	String DESCRIPTION = "description";
	String TYPE = "type";
	/**
	 * These are the textual forms of the two booleans, the same strings Boolean.toString produces.
	 */
	String BOOLEAN_TRUE = "true";
	String BOOLEAN_FALSE = "false";
	String ERROR_STRING = "error";
	String TEXT_STRING = "text";
	String STRING_STRING = "string";
}
