/*
 * Detects SVG content by decoding the start of a byte array as UTF-8 text and searching it for an
 * svg tag.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.common.images.utils;

import java.nio.charset.StandardCharsets;

/**
 * Image format checks.
 */
public final class ImageUtils {

	/**
	 * Only the first 4096 bytes are decoded, so an svg tag that first appears later than that is
	 * not found.
	 */
	private static final int HEAD_LENGTH = 4096;

	private ImageUtils() {
	}

	/**
	 * @return whether the bytes are an SVG picture, that is text with an "&lt;svg" element near
	 *         its start
	 */
	public static boolean isSVGImage(byte[] data) {
		// Null gives false. A 10-byte array is decoded whole, because Math.min picks the shorter
		// length.
		return data != null
				&& new String(data, 0, Math.min(data.length, HEAD_LENGTH), StandardCharsets.UTF_8).contains("<svg");
	}
}
