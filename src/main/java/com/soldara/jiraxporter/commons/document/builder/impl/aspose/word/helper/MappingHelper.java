package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper;

import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;

/**
 * Turns mapping texts into regular expressions and back, and cleans texts written into the
 * document.
 */
public final class MappingHelper {

	private MappingHelper() {
	}

	/**
	 * Escapes every regex metacharacter with one backslash, so the result matches the mapping
	 * literally. ReplaceWithHtmlEvaluator relies on one backslash per escaped character.
	 */
	public static String escapeMapping(String mapping) {
		return mapping.replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0");
	}

	/**
	 * Reverses escapeMapping.
	 */
	public static String unescapeMapping(String mapping) {
		return mapping.replaceAll("\\\\(.)", "$1");
	}

	/**
	 * Drops paragraph, line, page and section breaks.
	 */
	public static String removeLineBreaks(String text) {
		return text.replaceAll("[\\r\\n\\f\\u000B]", "");
	}

	/**
	 * Drops control characters except line feeds, carriage returns and tabs.
	 */
	public static String removeControlCharacters(String text) {
		return text.replaceAll("[\\p{Cntrl}&&[^\\r\\n\\t]]", "");
	}

	public static String getFieldName(String mapping) {
		return XporterBuilderUtils.getFieldName(mapping);
	}
}
