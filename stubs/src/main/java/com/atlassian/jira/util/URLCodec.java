package com.atlassian.jira.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Stand-in for Jira's URLCodec.
 */
public class URLCodec {

	public static String encode(String text) throws UnsupportedEncodingException {
		return URLEncoder.encode(text, "UTF-8");
	}
}
