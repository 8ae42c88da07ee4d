package com.aspose.cells;

import java.util.Calendar;
import java.util.Date;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.jsoup.Jsoup;

/** Stand-in for Aspose.Cells' Cell: the POI cell at one position of a sheet (made when written). */
public class Cell {

	private final Cells cells;
	private final int row;
	private final int column;

	Cell(Cells cells, int row, int column) {
		this.cells = cells;
		this.row = row;
		this.column = column;
	}

	XSSFCell poi(boolean create) {
		XSSFRow r = cells.sheet.getRow(row);
		if (r == null && create) {
			r = cells.sheet.createRow(row);
		}
		XSSFCell cell = r == null ? null : r.getCell(column);
		return cell == null && create ? r.createCell(column) : cell;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	/** The A1-style name. */
	public String getName() {
		return new CellReference(row, column).formatAsString(false);
	}

	/** String, Integer (whole numbers), Double, Date, Boolean, error text or null; a formula gives its cached result. */
	public Object getValue() {
		XSSFCell cell = poi(false);
		if (cell == null) {
			return null;
		}
		CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
		switch (type) {
		case STRING:
			return cell.getStringCellValue();
		case NUMERIC:
			double d = cell.getNumericCellValue();
			return DateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue() : d == (int) d ? (Object) (int) d : (Object) d;
		case BOOLEAN:
			return cell.getBooleanCellValue();
		case ERROR:
			return cell.getErrorCellString();
		default:
			return null;
		}
	}

	/** The value as the cell's number format shows it ("" when empty). */
	public String getStringValue() {
		XSSFCell cell = poi(false);
		return cell == null ? "" : cells.formatter.formatCellValue(cell);
	}

	/** Writes a String, Number, Boolean, Date or Calendar (other objects as text); null empties the cell. */
	public void setValue(Object value) {
		XSSFCell cell = poi(value != null);
		if (cell == null) {
			return;
		}
		if (cell.getCellType() == CellType.FORMULA) {
			cell.removeFormula();
		}
		if (value == null) {
			cell.setBlank();
		} else if (value instanceof Number) {
			cell.setCellValue(((Number) value).doubleValue());
		} else if (value instanceof Boolean) {
			cell.setCellValue((Boolean) value);
		} else if (value instanceof Date) {
			cell.setCellValue((Date) value);
		} else if (value instanceof Calendar) {
			cell.setCellValue((Calendar) value);
		} else {
			cell.setCellValue(value.toString());
		}
	}

	/** Rich text is not kept: the text of the HTML is written, with a line break for br, p and li ends. */
	public void setHtmlString(String html) {
		setValue(html == null ? null : Jsoup.parse(html.replaceAll("(?i)<br\\s*/?>|</p>|</li>", "$0\u0001")).text()
				.replaceAll(" ?\u0001 ?", "\n").trim());
	}

	/** Gives the cell the workbook's default style (no Style can be made, callers pass null). */
	public void setStyle(Style style) {
		XSSFCell cell = poi(false);
		if (cell != null) {
			cell.setCellStyle(null);
		}
	}

	public boolean isFormula() {
		XSSFCell cell = poi(false);
		return cell != null && cell.getCellType() == CellType.FORMULA;
	}

	/** The formula with a leading "=", or null. */
	public String getFormula() {
		return isFormula() ? "=" + poi(false).getCellFormula() : null;
	}

	public void setFormula(String formula) {
		poi(true).setCellFormula(formula.startsWith("=") ? formula.substring(1) : formula);
	}

	public boolean isMerged() {
		return cells.mergedAt(row, column) != null;
	}

	/** The merged area holding this cell, or null. */
	public Range getMergedRange() {
		CellRangeAddress m = cells.mergedAt(row, column);
		return m == null ? null
				: new Range(cells, m.getFirstRow(), m.getFirstColumn(), m.getLastRow() - m.getFirstRow() + 1, m.getLastColumn() - m.getFirstColumn() + 1);
	}
}
