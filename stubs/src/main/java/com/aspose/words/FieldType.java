package com.aspose.words;

/** Stand-in for Aspose.Words FieldType constants. */
public final class FieldType {
	public static final int FIELD_NONE = 0, FIELD_HYPERLINK = 88;

	private FieldType() {
	}
}
