package com.aspose.cells;

import java.util.ArrayList;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Stand-in for Aspose.Cells' WorksheetCollection: the sheets of a POI workbook. */
public class WorksheetCollection extends ArrayList<Worksheet> {

	private final transient XSSFWorkbook wb;

	WorksheetCollection(XSSFWorkbook wb) {
		this.wb = wb;
		for (Sheet sheet : wb) {
			add(new Worksheet((XSSFSheet) sheet));
		}
	}

	public int getCount() {
		return size();
	}

	/** Adds a sheet named "Sheet&lt;n&gt;" and returns its index. */
	public int add() {
		add(new Worksheet(wb.createSheet("Sheet" + (size() + 1))));
		return size() - 1;
	}
}
