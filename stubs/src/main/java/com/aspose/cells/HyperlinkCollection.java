package com.aspose.cells;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/** Stand-in for Aspose.Cells' HyperlinkCollection: adds URL hyperlinks to a POI sheet. */
public class HyperlinkCollection {

	private final XSSFSheet sheet;

	HyperlinkCollection(XSSFSheet sheet) {
		this.sheet = sheet;
	}

	/** Links the area of totalRows x totalColumns from the named cell ("A1") to the address. */
	public void add(String cellName, int totalRows, int totalColumns, String address) {
		// Returns nothing, unlike Aspose.Cells, whose add returns the index of the new hyperlink.
		CellReference first = new CellReference(cellName);
		XSSFHyperlink link = sheet.getWorkbook().getCreationHelper().createHyperlink(HyperlinkType.URL);
		link.setAddress(address.trim().replace(" ", "%20"));
		link.setCellReference(new CellRangeAddress(first.getRow(), first.getRow() + totalRows - 1, first.getCol(),
				first.getCol() + totalColumns - 1).formatAsString());
		sheet.addHyperlink(link);
	}
}
