/*
 * Direction of a loop zone. getEnum ignores case, so "horizontal" gives HORIZONTAL, and null or
 * any other text falls back to VERTICAL.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils;

/**
 * Direction a loop zone repeats in, from the marker's "mode" attribute.
 */
public enum IterationMode {
	VERTICAL, HORIZONTAL;

	/**
	 * @return the mode named by value (any case); VERTICAL when empty or unknown
	 */
	public static IterationMode getEnum(String value) {
		for (IterationMode mode : values()) {
			if (mode.name().equalsIgnoreCase(value)) {
				return mode;
			}
		}
		return VERTICAL;
	}
}
