package com.aspose.cells;

/** Stand-in for Aspose.Cells' RowCollection: only its size (last used row + 1). */
public class RowCollection {

	private final int count;

	RowCollection(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}
}
