package com.atlassian.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for atlassian-core's DateUtils: durations such as "1w 2d 3h 4m 5s" (a day of 24 hours,
 * a week of 7 days) to seconds and back.
 */
public class DateUtils {

	private static final String UNITS = "wdhms";
	private static final long[] SECONDS = { 604800, 86400, 3600, 60, 1 };
	private static final Pattern PART = Pattern.compile("(\\d+)\\s*([wdhms])", Pattern.CASE_INSENSITIVE);

	public static long getDuration(String text) throws InvalidDurationException {
		String rest = text == null ? "" : text.trim();
		if (rest.matches("\\d+")) {
			return Long.parseLong(rest) * 60;
		}
		long total = 0;
		Matcher m = PART.matcher(rest);
		int end = 0;
		while (m.find() && rest.substring(end, m.start()).trim().isEmpty()) {
			total += Long.parseLong(m.group(1)) * SECONDS[UNITS.indexOf(m.group(2).toLowerCase())];
			end = m.end();
		}
		if (end == 0 || !rest.substring(end).trim().isEmpty()) {
			throw new InvalidDurationException("Invalid duration: " + text);
		}
		return total;
	}

	public static String getDurationString(long seconds) {
		StringBuilder sb = new StringBuilder();
		long rest = seconds;
		for (int i = 0; i < SECONDS.length; i++) {
			if (rest >= SECONDS[i]) {
				sb.append(sb.length() > 0 ? " " : "").append(rest / SECONDS[i]).append(UNITS.charAt(i));
				rest %= SECONDS[i];
			}
		}
		return sb.length() == 0 ? "0m" : sb.toString();
	}
}
