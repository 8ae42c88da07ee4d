package com.aspose.words;

/** Stand-in for Aspose.Words SectionStart constants. */
public final class SectionStart {
	public static final int CONTINUOUS = 0, NEW_PAGE = 2;

	private SectionStart() {
	}
}
