/*
 * Cell objects are light views made on each get(), and they look up the POI cell only when read or
 * written. The formatter shows formula cells by their cached results.
 */
package com.aspose.cells;

import java.util.ArrayList;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * Stand-in for Aspose.Cells' Cells: the cells of one POI sheet. Rows inserted or deleted shift what lies
 * below (values, styles, formulas, merged areas, hyperlinks) through POI's row shifting.
 */
public class Cells {

	final XSSFSheet sheet;
	final DataFormatter formatter = new DataFormatter();

	Cells(XSSFSheet sheet) {
		this.sheet = sheet;
		formatter.setUseCachedValuesForFormulaCells(true);
	}

	/** The cell at a 0-based position; it is made in the sheet when a value is written. */
	public Cell get(int row, int column) {
		return new Cell(this, row, column);
	}

	/** From A1 to the last row and column that hold a cell or a merged area. */
	public Range getMaxDisplayRange() {
		int rows = sheet.getLastRowNum() + 1, columns = 0;
		for (Row row : sheet) {
			columns = Math.max(columns, row.getLastCellNum());
		}
		for (CellRangeAddress merged : sheet.getMergedRegions()) {
			rows = Math.max(rows, merged.getLastRow() + 1);
			columns = Math.max(columns, merged.getLastColumn() + 1);
		}
		return new Range(this, 0, 0, rows, columns);
	}

	public RowCollection getRows() {
		return new RowCollection(sheet.getLastRowNum() + 1);
	}

	public void insertRows(int rowIndex, int totalRows) {
		shift(rowIndex, totalRows);
	}

	public void deleteRow(int rowIndex) {
		deleteRows(rowIndex, 1);
	}

	public void deleteRows(int rowIndex, int totalRows) {
		deleteRows(rowIndex, totalRows, true);
	}

	/** POI always updates the formulas that point to moved rows. */
	public void deleteRows(int rowIndex, int totalRows, boolean updateReference) {
		// For example, deleting 2 rows at 5 removes rows 5 and 6, the merged areas wholly inside
		// them and their hyperlinks, then moves row 7 onward up by 2. updateReference is ignored.
		int end = rowIndex + totalRows - 1;
		for (int i = rowIndex; i <= end; i++) {
			Row row = sheet.getRow(i);
			if (row != null) {
				sheet.removeRow(row);
			}
		}
		for (int i = sheet.getNumMergedRegions() - 1; i >= 0; i--) {
			CellRangeAddress merged = sheet.getMergedRegion(i);
			if (merged.getFirstRow() >= rowIndex && merged.getLastRow() <= end) {
				sheet.removeMergedRegion(i);
			}
		}
		for (XSSFHyperlink link : new ArrayList<>(sheet.getHyperlinkList())) {
			if (link.getFirstRow() >= rowIndex && link.getFirstRow() <= end) {
				sheet.removeHyperlink(link.getFirstRow(), link.getFirstColumn());
			}
		}
		if (totalRows > 0) {
			// The rows below move up from as far as the sheet's end (short of a whole column's last row), so that POI also
			// shrinks a range that ends in deleted rows and marks a reference into them #REF!, as Aspose does.
			sheet.shiftRows(end + 1, SpreadsheetVersion.EXCEL2007.getLastRowIndex() - totalRows, -totalRows);
		}
	}

	private void shift(int from, int rows) {
		// Inserting below the last used row moves nothing.
		if (from <= sheet.getLastRowNum() && rows != 0) {
			sheet.shiftRows(from, sheet.getLastRowNum(), rows);
		}
	}

	public Range createRange(int firstRow, int firstColumn, int totalRows, int totalColumns) {
		return new Range(this, firstRow, firstColumn, totalRows, totalColumns);
	}

	public void merge(int firstRow, int firstColumn, int totalRows, int totalColumns) {
		if (totalRows * totalColumns > 1) {
			sheet.addMergedRegion(new CellRangeAddress(firstRow, firstRow + totalRows - 1, firstColumn, firstColumn + totalColumns - 1));
		}
	}

	/** The merged area holding a cell, or null. */
	CellRangeAddress mergedAt(int row, int column) {
		for (CellRangeAddress merged : sheet.getMergedRegions()) {
			if (merged.isInRange(row, column)) {
				return merged;
			}
		}
		return null;
	}
}
