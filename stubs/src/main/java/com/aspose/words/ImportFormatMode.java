package com.aspose.words;

/** Stand-in for Aspose.Words ImportFormatMode constants. */
public final class ImportFormatMode {
	public static final int KEEP_SOURCE_FORMATTING = 1;

	private ImportFormatMode() {
	}
}
