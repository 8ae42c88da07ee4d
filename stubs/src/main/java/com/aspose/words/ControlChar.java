package com.aspose.words;

/** Stand-in for Aspose.Words ControlChar: the control characters used in document text. */
public final class ControlChar {
	public static final String SECTION_BREAK = "\f", PAGE_BREAK = "\f";

	private ControlChar() {
	}
}
