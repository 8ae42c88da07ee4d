/*
 * Fills placeholders in one Aspose worksheet from the export data, using one of two paths. When
 * any string cell holds "&{for", each non-blank string cell goes to ASCellProcessor row by row.
 * Otherwise the whole sheet becomes one StaticZone run by the main static processor.
 * retrieveDynamicZone finds the first cell matching a for pattern and calls findEndCodeBlock,
 * which closes the zone at its own end marker and skips the ends of nested blocks. Both paths read
 * only the list under the first key of the data map.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.PivotTable;
import com.aspose.cells.PivotTableCollection;
import com.aspose.cells.Range;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.api.utils.CodeBlock;
import com.soldara.jiraxporter.commons.document.builder.api.utils.CodeBlockConfigManager;
import com.soldara.jiraxporter.commons.document.builder.api.utils.CodeBlockFlowManager;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.DynamicZonesManager;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.StaticZoneProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.ZoneProcessed;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.ZoneProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.callback.ASCellProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.DynamicZone;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.StaticZone;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.Zone;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils.IterationMode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class AsposeWorksheetConverter {

	private static final Logger LOGGER = Logger.getLogger(AsposeWorksheetConverter.class);

	/**
	 * Every read takes the list under the first key the map's iterator returns, so the map needs
	 * at least one entry or next() throws NoSuchElementException.
	 */
	private Map<String, List<Map<String, Object>>> data;
	private ComponentContainer componentContainer;
	
	public AsposeWorksheetConverter(final Map<String, List<Map<String, Object>>> data, final ComponentContainer componentContainer) {
		this.data = data;
		this.componentContainer = componentContainer;
	}

	public void process(Worksheet currWorksheet, ProcessParameters processparameters) throws Exception {
		LOGGER.info("Starting process Worksheet: "+ currWorksheet.getName());

		// Range of the worksheet
		Range curRange = currWorksheet.getCells().getMaxDisplayRange();
		Cells cells = currWorksheet.getCells();
		LOGGER.info("Starting process zones.");

		// The same map instance is passed to the global mapping and to every processor created
		// below.
		Map<String, Object> sharedVariables = new HashMap<String, Object>(2);

		MappingManager globalMapping = new MappingManager(new HashMap(0), sharedVariables);
		Zone currZone = null;
		ZoneProcessor zoneReplacer = null;

		// checks if the sheet has static iterations
		// and processes
		if (hasStaticIterations(curRange)) {
			if (!processparameters.isToContinue()) {
				throw new XporterInterruptException();
			}
			// Upper bound of the row loop, which can grow while the loop runs.
			int lastRowIndex = curRange.getRowCount();

			// Progress steps for this sheet are rows times entries in the first data list, e.g. 10
			// rows and 3 entries give 30.
			int divider = (lastRowIndex * data.get(data.keySet().iterator().next()).size());
			ExportProgressInfo contextEpi = processparameters.getExportProgressInfo().clone(divider);

			// looping through the ranges' rows
			for (int i = 0; i < lastRowIndex; i++) {
				// looping through the ranges' cols
				for (int j = 0; j < curRange.getColumnCount(); j++) {
					// Checked per cell, so a cancel stops the export between cells rather than
					// after the whole sheet.
					if (!processparameters.isToContinue()) {
						throw new XporterInterruptException();
					}
					// processing the cells
					Cell currCell = cells.get(i, j);
					if (currCell.getValue() instanceof String) {
						String cellValue = (String) currCell.getValue();
						if (cellValue != null && !"".equals(cellValue.trim())) {
							// The first data list is passed for both list arguments.
							ASCellProcessor asCellProcessor = new ASCellProcessor(globalMapping, data.get(data.keySet().iterator().next()), data.get(data.keySet().iterator().next()), sharedVariables, currCell, i, j, processparameters);
							ZoneProcessed processedZone = asCellProcessor.process(currWorksheet, componentContainer, currZone, contextEpi);

							// An ignored zone moves i past its rows so they are not scanned again;
							// otherwise the bound grows by the zone's row count, e.g. a 4-row zone
							// in a 10-row range makes the loop run to 14.
							if (processedZone.isToIgnore()) {
								i += processedZone.getTotalRows();
							} else {
								lastRowIndex += processedZone.getTotalRows();
							}
						}
					}
				}
				// Progress advances once per scanned row.
				contextEpi.updateProgress(componentContainer.getExportProgressManager());
			}
		} else {
			// Without loops, one static zone starts at the first cell, spans all display columns
			// and is closed at the last row index, which is the row count minus one.
			currZone = new StaticZone(0, 0, currWorksheet.getCells().getMaxDisplayRange().getColumnCount(), null);
			LOGGER.debug("Processing zone: " + currZone);
			currZone.close(currWorksheet.getCells().getRows().getCount() - 1);

			zoneReplacer = StaticZoneProcessor.createMainStaticProcessor(currWorksheet, currZone, data.get(data.keySet().iterator().next()), componentContainer, sharedVariables, data.get(data.keySet().iterator().next()), processparameters);
			zoneReplacer.process();
		}
	}


	/**
	 * Scans from startRow, and on every row from startColumn, for the first cell whose text
	 * contains a match of forStatementPattern. The zone's iteration mode comes from that cell's
	 * "mode" attribute. Returns null when no cell matches.
	 */
	public static DynamicZone retrieveDynamicZone(final Worksheet sheet, int startRow, int startColumn, String forStatementPattern ,String endFor) {
		LOGGER.debug("retrieveDynamicZone");

		
		Matcher matcher = null;
		DynamicZonesManager dzManager = new DynamicZonesManager();

		for (int currRow = startRow; currRow < sheet.getCells().getMaxDisplayRange().getRowCount(); currRow++) {
			for (int currCol = startColumn; currCol < sheet.getCells().getMaxDisplayRange().getColumnCount(); currCol++) {
				Cell cell = sheet.getCells().get(currRow, currCol);
				if (cell.getValue() != null) {
					String cellValue = cell.getValue().toString();
					matcher = Pattern.compile(forStatementPattern).matcher(cellValue);
						if ( matcher.find() ) {
						IterationMode iterationMode = IterationMode.getEnum(XporterBuilderUtils.getAttributeValue("mode", cellValue, false));

						if (!dzManager.inside(currCol, currRow)) {
							// A merged start cell widens the zone: a cell at column 2 merged over
							// 3 columns gives an end column of 5, while an unmerged cell gives
							// equal start and end columns.
							DynamicZone dynamicZone = new DynamicZone(currCol, currRow, (cell.isMerged()) ? currCol + cell.getMergedRange().getColumnCount() : currCol, iterationMode,
									cellValue);
							findEndCodeBlock(sheet, dynamicZone, forStatementPattern , endFor);
							return dynamicZone;
						}
					}
				}
			}
		}

		return null;
	}


	/**
	 * Scans rows below the zone's start row. Each cell matching forPattern raises the nesting
	 * count, and each case-insensitive end marker either lowers it or, at zero, closes the zone
	 * one row below the marker. E.g. with "for", "end", "end" below the start, the first end pairs
	 * with the inner for and the second closes the zone.
	 */
	public static void findEndLoop(final Range wsRange, final Zone zone, String forPattern, String endLoppValue) {
		LOGGER.debug("findEndLoop");
		
		int intLoops = 0;
		boolean foundEnd = false;
		
		for (int currRow = zone.getYi() + 1; currRow < wsRange.getRowCount() && !foundEnd; currRow++) {
			// A single-column zone has Xi equal to Xf, so only that column is read; wider zones
			// scan columns from Xi up to but not including Xf.
			if (zone.getXi() == zone.getXf()) {
				Cell cell = wsRange.get(currRow, zone.getXi());

				if (cell.getValue() != null) {
					String cellValue = cell.getValue().toString();
					Matcher matcher = Pattern.compile(forPattern).matcher(cellValue);
					if ( matcher.find() ) {
						intLoops++;
					}
					if (cellValue.equalsIgnoreCase(endLoppValue) && intLoops == 0) {
						zone.close(currRow+1);
						foundEnd = true;
					} else if (cellValue.equalsIgnoreCase(endLoppValue))
						intLoops--;
				}
			} else {
				for (int currCol = zone.getXi(); currCol < zone.getXf() && !foundEnd; currCol++) {
					Cell cell = wsRange.get(currRow, currCol);

					if (cell.getValue() != null) {
						String cellValue = cell.getValue().toString();
						Matcher matcher = Pattern.compile(forPattern).matcher(cellValue);
						if ( matcher.find() ) {
							intLoops++;
						}
						
						if (cellValue.equalsIgnoreCase(endLoppValue) && intLoops == 0) {
							zone.close(currRow+1);
							foundEnd = true;
						} else if (cellValue.equalsIgnoreCase(endLoppValue))
							intLoops--;
					}
				}
			}
		}
	}

	// checks if the EndBlock value is found and the CodeBlockFlowManager is
	// empty, meaning the for that made the codeBlock belongs to this dynamic
	// zone code block ends, if the end is found and the CodeBlockFlowManager has
	// stored a CodeBlock, that means this end belongs to a inner loop
	public static void findEndCodeBlock(final Worksheet sheet, final Zone zone, String forPattern, String endLoppValue) {
		// Code Block map to mantain the integrity of the Code Block and avoid
		// finding End values that are not matching the loop in case of nested
		// loops
		CodeBlockFlowManager codeBlockFlowManager = new CodeBlockFlowManager();
		LOGGER.debug("findEndLoop");

		boolean foundEnd = false;
		// Unlike findEndLoop, nesting is tracked by a CodeBlockFlowManager, the end marker must
		// match exactly, and the zone closes on the marker's own row.
		for (int currRow = zone.getYi() + 1; currRow < sheet.getCells().getMaxDisplayRange().getRowCount() && !foundEnd; currRow++) {
			if (zone.getXi() == zone.getXf()) {
				foundEnd = findEndCodeBlock(sheet, zone, codeBlockFlowManager, currRow, zone.getXi(), endLoppValue);
			} else {
				for (int currCol = zone.getXi(); currCol < zone.getXf() && !foundEnd; currCol++) {
					foundEnd = findEndCodeBlock(sheet, zone, codeBlockFlowManager, currRow, currCol, endLoppValue);
				}
			}
		}
	}

	// Method that belong to findEndCodeBlock()
	private static boolean findEndCodeBlock(final Worksheet sheet,final Zone zone, final CodeBlockFlowManager codeBlockFlowManager, int currRow, int currColumn, String endLoppValue) {
		CodeBlockConfigManager cBlockConfigManager = CodeBlockConfigManager.getInstance();

		Cell cell = sheet.getCells().get(currRow, currColumn);

		// Cells inside a pivot table are skipped, so they can neither open nor close a block.
		if (cell.getValue() != null && !isInsidePivotTable(sheet, cell)) {
			String cellValue = cell.getValue().toString();
			CodeBlock currCodeBlock = cBlockConfigManager.codeBlockLookUp(cellValue);

			// Each recognised code block is stored, so a later end block is paired with it instead
			// of closing the zone.
			if (currCodeBlock != null) {
				codeBlockFlowManager.addCodeBlock(currCodeBlock);
			}

			// The zone closes only on an end block equal to endLoppValue while no block is stored;
			// any other end block removes one stored block.
			if (cBlockConfigManager.isEndBlock(cellValue) && (endLoppValue).equals(cellValue) && codeBlockFlowManager.isEmpty()) {
				zone.close(currRow);
				return true;

			} else if (cBlockConfigManager.isEndBlock(cellValue)) {
				codeBlockFlowManager.removeCodeBlock();
			}
		}
		return false;
	}

	// method that checks if a cell is inside a pivot table
	// @param - the sheet
	// @param - the cell to be checked
	public static boolean isInsidePivotTable(final Worksheet sheet, Cell cell) {

		PivotTableCollection pivotTablesColl = sheet.getPivotTables();
		boolean isInside = false;

		for (Iterator iterator = pivotTablesColl.iterator(); iterator.hasNext();) {
			PivotTable pivotTable = (PivotTable) iterator.next();
			// Row bounds come from the data body range and column bounds from TableRange1, both
			// inclusive, and the first table containing the cell ends the search.
			if ((cell.getRow() >= pivotTable.getDataBodyRange().StartRow && cell.getRow() <= pivotTable.getDataBodyRange().EndRow)
					&& (cell.getColumn() >= pivotTable.getTableRange1().StartColumn && cell.getColumn() <= pivotTable.getTableRange1().EndColumn)) {
				isInside = true;
			}
			if (isInside) {
				return isInside;
			}
		}
		return isInside;
	}

	// method that verifies if the worksheet has static loops
	public static boolean hasStaticIterations(final Range range) {
		// Returns on the first string cell containing the literal "&{for"; an empty range gives
		// false.
		for (int i = 0; i < range.getRowCount(); i++) {
			for (int j = 0; j < range.getColumnCount(); j++) {
				// processing the cells
				Cell cell = range.get(i, j);

				if (cell.getValue() != null && cell.getValue() instanceof String) {
					String cellValue = cell.getValue().toString();
					if (cellValue.contains("&{for")) {
						return true;
					}
				}
			}
		}

		return false;
	}
}
