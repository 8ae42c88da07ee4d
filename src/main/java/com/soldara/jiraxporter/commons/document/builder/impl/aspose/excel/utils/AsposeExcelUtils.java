/*
 * Scans the displayed range of every worksheet for cells holding text and works on that list. It
 * reads mapping names, reads property macros, and strips those macros from the cells. Each public
 * method scans the workbook again. getProperties must run before resolveProperties, because
 * stripping the macros loses their values.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils;

import com.aspose.cells.Cell;
import com.aspose.cells.Range;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterMacroPatternConstants;
import com.soldara.jiraxporter.utils.XporterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Template-wide helpers for Excel workbooks: used mappings and "${prop(key,value)}" properties.
 */
public final class AsposeExcelUtils {

	private AsposeExcelUtils() {
	}

	/**
	 * @param distinct whether each mapping is listed once
	 * @return the names inside every "${...}" of the text cells of all worksheets, in sheet order
	 */
	public static List<String> getUsedMappings(Workbook workbook, boolean distinct) {
		List<String> mappings = new ArrayList<String>();
		for (Cell cell : getTextCells(workbook)) {
			mappings.addAll(XporterUtils.getMappingsFromString((String) cell.getValue()));
		}
		// LinkedHashSet drops repeats but keeps first-seen order, so [a, b, a] gives [a, b].
		// Without distinct, every occurrence is kept.
		return distinct ? new ArrayList<String>(new LinkedHashSet<String>(mappings)) : mappings;
	}

	/**
	 * @return key to value of every "${prop(key,value)}" in the text cells
	 */
	public static Map<String, Object> getProperties(Workbook workbook) {
		Map<String, Object> properties = new HashMap<String, Object>();
		Pattern pattern = Pattern.compile(XporterMacroPatternConstants.PROP_MACRO_CONST);
		for (Cell cell : getTextCells(workbook)) {
			Matcher matcher = pattern.matcher((String) cell.getValue());
			while (matcher.find()) {
				// Group 1 is the key and group 2 the trimmed value. A key that appears in several
				// cells keeps the last value found, with sheets and cells scanned in order.
				properties.put(matcher.group(1), matcher.group(2).trim());
			}
		}
		return properties;
	}

	/**
	 * Removes the property macros (read before through {@link #getProperties(Workbook)}) so they do
	 * not reach the document.
	 */
	public static void resolveProperties(Workbook workbook, Map<String, List<Map<String, Object>>> data, ComponentContainer componentContainer) {
		for (Cell cell : getTextCells(workbook)) {
			String value = (String) cell.getValue();
			// replaceAll reads PROP_MACRO_CONST as a regex, the same pattern getProperties
			// matched, so exactly the macros that were read are removed.
			String resolved = value.replaceAll(XporterMacroPatternConstants.PROP_MACRO_CONST, "");
			// Only cells whose text changed are written back, so a cell without a macro keeps its
			// value as it was.
			if (!resolved.equals(value)) {
				cell.setValue(resolved);
			}
		}
	}

	private static List<Cell> getTextCells(Workbook workbook) {
		List<Cell> cells = new ArrayList<Cell>();
		for (Object sheet : workbook.getWorksheets()) {
			Range range = ((Worksheet) sheet).getCells().getMaxDisplayRange();
			// The range != null test skips a sheet that has no display range, so such a sheet adds
			// no cells.
			for (int i = 0; range != null && i < range.getRowCount(); i++) {
				for (int j = 0; j < range.getColumnCount(); j++) {
					Cell cell = range.get(i, j);
					// Only String values are collected, which is what lets the callers cast
					// getValue to String without checking.
					if (cell.getValue() instanceof String) {
						cells.add(cell);
					}
				}
			}
		}
		return cells;
	}
}
