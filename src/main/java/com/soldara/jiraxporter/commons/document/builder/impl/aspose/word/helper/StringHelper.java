/*
 * Text helpers for the Word engine: quote correction and placeholder codes of matching length.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper;

import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;

/**
 * Text helpers for mappings.
 */
public final class StringHelper {

	private StringHelper() {
	}

	public static String correctQuotes(String text) {
		return XporterBuilderUtils.correctQuotes(text);
	}

	/**
	 * Random letters and digits as long as the mapping, so a text keeps its offsets when the
	 * mapping is swapped for the code, and the code is never read as a mapping again.
	 */
	public static String getRandomCode(String mapping) {
		StringBuilder code = new StringBuilder();
		// Appends UUID text until the code is long enough, then cuts it to exactly the mapping's
		// length, so a 40-character mapping gets a 40-character code.
		while (code.length() < mapping.length()) {
			code.append(XporterBuilderUtils.generateUUID());
		}
		return code.substring(0, mapping.length());
	}
}
