package com.aspose.words;

/** Stand-in for Aspose.Words NodeType constants. */
public final class NodeType {
	/**
	 * Defines only some of the library's node type codes.
	 */
	public static final int ANY = 0, DOCUMENT = 1, SECTION = 2, BODY = 3, HEADER_FOOTER = 4, TABLE = 5, ROW = 6, CELL = 7,
			PARAGRAPH = 8, SHAPE = 18, RUN = 21, FIELD_START = 22, FIELD_SEPARATOR = 23, FIELD_END = 24;

	private NodeType() {
	}
}
