package com.atlassian.jira.util;

import java.util.Arrays;

/**
 * Stand-in for Jira's build information: the version the stand-in plays.
 */
public class BuildUtilsInfoImpl implements BuildUtilsInfo {

	/**
	 * Fixed here, unlike Jira, which reads the version of its build.
	 */
	private static final String VERSION = "7.13.0";

	@Override
	public String getVersion() {
		return VERSION;
	}

	@Override
	public int[] getVersionNumbers() {
		return Arrays.stream(VERSION.split("\\.")).mapToInt(Integer::parseInt).toArray();
	}
}
