package com.aspose.cells;

import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPivotTable;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/** Stand-in for Aspose.Cells' Worksheet: one POI sheet. */
public class Worksheet {

	private final XSSFSheet sheet;
	private final Cells cells;

	Worksheet(XSSFSheet sheet) {
		this.sheet = sheet;
		this.cells = new Cells(sheet);
	}

	public String getName() {
		return sheet.getSheetName();
	}

	public Cells getCells() {
		return cells;
	}

	public HyperlinkCollection getHyperlinks() {
		return new HyperlinkCollection(sheet);
	}

	public PivotTableCollection getPivotTables() {
		PivotTableCollection tables = new PivotTableCollection();
		for (XSSFPivotTable table : sheet.getPivotTables()) {
			tables.add(new PivotTable(table));
		}
		return tables;
	}

	public List<Chart> getCharts() {
		// Gives a fresh, unmodifiable list, unlike Aspose.Cells' ChartCollection, which can also
		// add charts.
		XSSFDrawing drawing = sheet.getDrawingPatriarch();
		return drawing == null ? List.of() : drawing.getCharts().stream().map(Chart::new).toList();
	}
}
