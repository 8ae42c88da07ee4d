package com.atlassian.jira.util;

/**
 * Stand-in for Jira's PathUtils: joins path parts with single slashes.
 */
public class PathUtils {

	public static String joinPaths(String... paths) {
		return String.join("/", paths).replaceAll("(?<!:)/{2,}", "/");
	}
}
