/*
 * Formats a double with a DecimalFormat pattern, using the separators of the default format locale
 * or of a given locale.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Number formatting for ${numberformat(...)} mappings, with DecimalFormat patterns.
 */
public final class NumberHelper {

	private NumberHelper() {
	}

	public static String formatNumber(String pattern, double value) {
		return localizedFormat(Locale.getDefault(Locale.Category.FORMAT), pattern, value);
	}

	public static String localizedFormat(Locale locale, String pattern, double value) {
		DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(locale);
		// applyPattern replaces the locale's pattern but keeps its symbols. So "#,##0.00" with
		// 1234.5 gives "1,234.50" in English and "1.234,50" in German.
		format.applyPattern(pattern);
		return format.format(value);
	}
}
