package com.atlassian.jira.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * Stand-in for Jira's duration formatters (time tracking formats "pretty", "hours" and "days").
 */
public class JiraDurationUtils {

	/** Weeks, days, hours and minutes, e.g. "1 week, 2 days, 3 hours". */
	public static class PrettyDurationFormatter {

		private static final String[] UNITS = { "week", "day", "hour", "minute" };
		private final long[] seconds;

		/**
		 * The i18n helper is ignored, so unit names are always English, unlike Jira's translated
		 * text.
		 */
		public PrettyDurationFormatter(BigDecimal hoursPerDay, BigDecimal daysPerWeek, I18nHelper i18n) {
			BigDecimal day = hoursPerDay.multiply(BigDecimal.valueOf(3600));
			seconds = new long[] { day.multiply(daysPerWeek).longValue(), day.longValue(), 3600, 60 };
		}

		public String format(Long duration) {
			StringBuilder sb = new StringBuilder();
			long rest = duration;
			for (int i = 0; i < UNITS.length; i++) {
				long count = rest / seconds[i];
				rest %= seconds[i];
				if (count > 0) {
					sb.append(sb.length() > 0 ? ", " : "").append(count).append(' ').append(UNITS[i]).append(count > 1 ? "s" : "");
				}
			}
			return sb.length() == 0 ? "0 minutes" : sb.toString();
		}
	}

	/** Decimal hours, e.g. "2.5h". */
	public static class HoursDurationFormatter {

		/**
		 * The i18n helper is ignored here too.
		 */
		public HoursDurationFormatter(I18nHelper i18n) {
		}

		public String format(Long duration) {
			return new DecimalFormat("#.##").format(duration / 3600.0) + "h";
		}
	}

	/** Decimal days of the given working hours, e.g. "1.25d". */
	public static class DaysDurationFormatter {

		private final double secondsPerDay;

		public DaysDurationFormatter(BigDecimal hoursPerDay, I18nHelper i18n) {
			secondsPerDay = hoursPerDay.doubleValue() * 3600;
		}

		public String format(Long duration) {
			return new DecimalFormat("#.##").format(duration / secondsPerDay) + "d";
		}
	}
}
