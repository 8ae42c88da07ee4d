package com.atlassian.core.util;

/**
 * Stand-in for atlassian-core's StringUtils.
 */
public class StringUtils {

	public static String[] splitCommaSeparatedString(String text) {
		return text == null || text.trim().isEmpty() ? new String[0] : text.trim().split("\\s*,\\s*");
	}
}
