package com.aspose.cells;

/** Stand-in for Aspose.Cells' Style: callers only pass null (the default style), so it holds nothing. */
public final class Style {

	private Style() {
	}
}
