/*
 * Maps a rectangle, given by its first row, first column and size, onto sheet cells, with offsets
 * counted from its first cell. copy copies each present source cell, moves formula rows by the row
 * distance, then re-adds merged areas lying wholly inside the source at the same offset.
 */
package com.aspose.cells;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.formula.FormulaParser;
import org.apache.poi.ss.formula.FormulaRenderer;
import org.apache.poi.ss.formula.FormulaShifter;
import org.apache.poi.ss.formula.FormulaType;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFEvaluationWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/** Stand-in for Aspose.Cells' Range: a rectangle of cells; get(row, column) counts from its first cell. */
public class Range {

	private final Cells cells;
	private final int firstRow, firstColumn, rows, columns;

	Range(Cells cells, int firstRow, int firstColumn, int rows, int columns) {
		this.cells = cells;
		this.firstRow = firstRow;
		this.firstColumn = firstColumn;
		this.rows = rows;
		this.columns = columns;
	}

	public int getRowCount() {
		return rows;
	}

	public int getColumnCount() {
		return columns;
	}

	public Cell get(int rowOffset, int columnOffset) {
		return cells.get(firstRow + rowOffset, firstColumn + columnOffset);
	}

	/**
	 * Pastes values, styles, hyperlinks, formulas (relative rows moved by the row distance) and the
	 * merged areas lying inside the source.
	 */
	public void copy(Range source, PasteOptions options) {
		XSSFSheet sheet = cells.sheet;
		int rowShift = firstRow - source.firstRow, columnShift = firstColumn - source.firstColumn;
		for (int i = 0; i < source.rows; i++) {
			for (int j = 0; j < source.columns; j++) {
				XSSFCell from = source.get(i, j).poi(false);
				XSSFCell to = get(i, j).poi(from != null);
				if (to != null) {
					to.copyCellFrom(from, new CellCopyPolicy());
					if (from != null && from.getCellType() == CellType.FORMULA) {
						to.setCellFormula(shift(from.getSheet(), from.getCellFormula(), rowShift));
					}
				}
			}
		}
		for (CellRangeAddress m : source.cells.sheet.getMergedRegions()) {
			if (m.getFirstRow() >= source.firstRow && m.getLastRow() < source.firstRow + source.rows
					&& m.getFirstColumn() >= source.firstColumn && m.getLastColumn() < source.firstColumn + source.columns) {
				sheet.addMergedRegionUnsafe(new CellRangeAddress(m.getFirstRow() + rowShift, m.getLastRow() + rowShift,
						m.getFirstColumn() + columnShift, m.getLastColumn() + columnShift));
			}
		}
	}

	private static String shift(XSSFSheet sheet, String formula, int rows) {
		XSSFEvaluationWorkbook book = XSSFEvaluationWorkbook.create(sheet.getWorkbook());
		int index = sheet.getWorkbook().getSheetIndex(sheet);
		Ptg[] ptgs = FormulaParser.parse(formula, book, FormulaType.CELL, index);
		FormulaShifter.createForRowCopy(index, sheet.getSheetName(), 0, 0, rows, SpreadsheetVersion.EXCEL2007).adjustFormula(ptgs, index);
		return FormulaRenderer.toFormulaString(book, ptgs);
	}
}
