/*
 * Only classes of this package can construct one.
 */
package com.aspose.cells;

/** Stand-in for Aspose.Cells' CellArea: 0-based inclusive bounds. */
public class CellArea {

	public int StartRow, StartColumn, EndRow, EndColumn;

	CellArea(int startRow, int startColumn, int endRow, int endColumn) {
		StartRow = startRow;
		StartColumn = startColumn;
		EndRow = endRow;
		EndColumn = endColumn;
	}
}
