package com.aspose.cells;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFPivotTable;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTLocation;

/** Stand-in for Aspose.Cells' PivotTable: the areas of a POI pivot table, read from its location. */
public class PivotTable {

	private final CTLocation location;

	PivotTable(XSSFPivotTable table) {
		location = table.getCTPivotTableDefinition().getLocation();
	}

	/** The whole table without page fields. */
	public CellArea getTableRange1() {
		return area(0, 0);
	}

	/** The data values, below and right of the row and column labels. */
	public CellArea getDataBodyRange() {
		return area((int) location.getFirstDataRow(), (int) location.getFirstDataCol());
	}

	private CellArea area(int rowOffset, int columnOffset) {
		CellRangeAddress ref = CellRangeAddress.valueOf(location.getRef());
		return new CellArea(ref.getFirstRow() + rowOffset, ref.getFirstColumn() + columnOffset, ref.getLastRow(), ref.getLastColumn());
	}
}
