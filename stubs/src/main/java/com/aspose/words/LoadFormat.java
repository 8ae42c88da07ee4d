package com.aspose.words;

/** Stand-in for Aspose.Words LoadFormat constants (AUTO = detect from the content). */
public final class LoadFormat {
	public static final int AUTO = 0, DOCX = 20, RTF = 30, HTML = 50, ODT = 60, TEXT = 62;

	private LoadFormat() {
	}
}
