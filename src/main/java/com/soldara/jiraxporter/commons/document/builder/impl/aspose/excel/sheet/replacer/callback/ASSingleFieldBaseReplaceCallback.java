/*
 * Base for callbacks that rewrite text cells inside a rectangular worksheet zone, holding the
 * MappingManager used to look up replacement values. Both helpers walk the zone row by row and
 * change only cells whose value is a String.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.callback;

import com.aspose.cells.Cell;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.Zone;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ASSingleFieldBaseReplaceCallback{

	private MappingManager mappingManager;
	
	public ASSingleFieldBaseReplaceCallback(MappingManager mappingManager) {
		this.mappingManager = mappingManager;
	}

	/**
	 * A cell matching the pattern anywhere is replaced whole by the mapped value of its text minus
	 * the first two characters and the last one, e.g. "${Summary}" looks up "Summary"; the
	 * mappingManager argument is used, not the field.
	 */
	protected void replaceAll(Worksheet sheet, Zone zone, MappingManager mappingManager, Pattern pattern) {
		for (int i = zone.getYi(); i <= zone.getYf(); i++) {
			for (int j = zone.getXi(); j <= zone.getXf(); j++) {
				Cell cell = sheet.getCells().get(i, j);
				if (cell.getValue() != null && cell.getValue() instanceof String) {
					String cellsValue = (String) cell.getValue();
					Matcher matcher = pattern.matcher(cellsValue);
					if (matcher.find()) {
						cell.setValue(mappingManager.getValue(cellsValue.substring(2, cellsValue.length() - 1)));
					}
				}
			}
		}
	}

	/**
	 * Scans from the row above the zone, Yi - 1, through Yf; oldValue is a regular expression and
	 * newValue a replacement string, as in String.replaceAll.
	 */
	protected void replaceAll(Worksheet sheet, Zone zone, String oldValue, String newValue) {
		for (int i = zone.getYi() -1; i <= zone.getYf(); i++) {
			for (int j = zone.getXi(); j <= zone.getXf(); j++) {
				Cell cell = sheet.getCells().get(i, j);
				if (cell.getValue() != null && cell.getValue() instanceof String) {
					String cellsValue = (String) cell.getValue();
					cell.setValue(cellsValue.replaceAll(oldValue, newValue));
				}
			}
		}
	}

	public MappingManager getMappingManager() {
		return mappingManager;
	}

	public void setMappingManager(MappingManager mappingManager) {
		this.mappingManager = mappingManager;
	}

}
