package com.aspose.words;

/** Stand-in for Aspose.Words ReplaceAction constants. */
public final class ReplaceAction {
	public static final int REPLACE = 0, SKIP = 1;

	private ReplaceAction() {
	}
}
