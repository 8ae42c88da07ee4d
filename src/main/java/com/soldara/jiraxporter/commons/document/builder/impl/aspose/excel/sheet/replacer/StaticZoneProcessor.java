/*
 * Fills a template block of rows once per issue map, expanding it in place on the worksheet. For
 * each map but the last, the block is first copied directly below, after blank rows are inserted
 * when the zone is inside a dynamic context. The current copy is then walked cell by cell through
 * ASCellProcessor, and the row changes it reports move the copy's last row. Break, continue and
 * rerun flags in the shared ProcessParameters, read after each cell, cut an iteration short and
 * delete rows. The result is the net number of rows added beyond the template height.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.callback.ASCellProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.BasicZone;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.Zone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class StaticZoneProcessor extends BaseZoneProcessor implements ZoneProcessor {
	private static final Logger LOGGER = Logger.getLogger(StaticZoneProcessor.class);
	
	/**
	 * if the zone is inside a dynamic content, rows are inserted for each copy of the template.
	 */
	private boolean insideDynamicContext = false;
	
	/**
	 * if the content is the main section of the sheet
	 */
	private boolean mainSection = false;
	
	/**
	 * When neither flag is set, this supplies the single issue map; it also supplies clause issues
	 * to each per-cell MappingManager. The main and dynamic factories pass null.
	 */
	private MappingManager mappingManager;
	
	/**
	 * Taken from the parameters or from the caller; the base class receives null instead, so
	 * progress here always goes through this field.
	 */
	private ExportProgressInfo epi;
	
	public StaticZoneProcessor(
			final Worksheet wb, final Zone zone,
			final List<Map<String, Object>> dataFromContext, final ComponentContainer componentContainer,
			final Map<String, Object> sharedVariables, final List<Map<String, Object>> data,
			boolean insideDynamicContext, boolean mainSection,MappingManager issueMap,
			ProcessParameters processParameters) {
		super(wb, zone, dataFromContext, componentContainer, sharedVariables, data, processParameters, null);
		this.insideDynamicContext = insideDynamicContext;
		this.mainSection = mainSection;
	    this.mappingManager =  issueMap;
	    // This constructor reads progress info from processParameters, so processParameters must
	    // not be null.
	    this.epi = processParameters.getExportProgressInfo();
	}

	public StaticZoneProcessor(final Worksheet worksheet, final Zone zone,
			final List<Map<String, Object>> dataFromConstext, final ComponentContainer componentContainer,
			final Map<String, Object> sharedVariables, final List<Map<String, Object>> data,
			boolean insideDynamicContext, boolean mainSection,MappingManager issueMap,
			ProcessParameters processParameters, final ExportProgressInfo epi) {
		super(worksheet, zone, dataFromConstext, componentContainer, sharedVariables, data,  processParameters, null);
		this.insideDynamicContext = insideDynamicContext;
		this.mainSection = mainSection;
	    this.mappingManager =  issueMap;
	    this.epi = epi;
	}

	@Override
	public ZoneProcessed process() throws Exception {
		// Calls this class's own apllyValues, so the base class's filtering and marker deletion
		// never apply to static zones.
		this.clear();
		return this.apllyValues();
	}

	/**
	 * @return
	 * @throws Exception
	 */
	private ZoneProcessed apllyValues() throws Exception {
		Cells cells = super.getWorksheet().getCells();
		
		// The copy of the template uses width minus one columns and the full zone height in rows.
		int xWindow = super.getZone().getWidth()-1;
		int yWindow = super.getZone().getHeight();
		
		int currRow = super.getZone().getYi();
		int count = 0;
		Zone zoneToProcess = null;
		
		List<Map<String, Object>> issueList = null;
		// A standalone static zone uses only the mapping manager's issue map. Inside a loop, or as
		// the main section, it uses the context list.
		if(!this.isInsideDynamicContext() && !this.isMainSection()){
			issueList = new ArrayList<Map<String, Object>>();
			issueList.add(this.mappingManager.getIssueMap());
		}else{
			issueList = super.getDataFromContext();
		}
		
		int divider = issueList.size();
		// Progress is split over the issue count here, and for each copy over its current last row
		// index.
		ExportProgressInfo contextEpi = epi.clone(divider);
		
		int lastRowIndex =0;
		
		// With no maps, the block is processed once against an empty map, so tags are resolved
		// without any issue data.
		if(issueList.size() == 0){
			Map<String, Object> issueMap = new HashMap<String, Object>();
			if(this.isInsideDynamicContext()){
				LOGGER.debug("Inserting rows");
				// Inserts yWindow blank rows under the block, as the per-issue branch does,
				// although no template copy is made here.
				cells.insertRows(currRow + yWindow, yWindow);
				LOGGER.debug("Rows created");
			}
			zoneToProcess = new BasicZone(super.getZone().getXi(), super.getZone().getXf(), currRow, currRow + yWindow);
			LOGGER.debug("Processing zone: " + zoneToProcess);
			boolean isZoneRemoved = false;
			boolean skipProcessing=false;
			lastRowIndex = zoneToProcess.getYf();
			int innerDivider = lastRowIndex;
			ExportProgressInfo innerContextEpi = contextEpi.clone(innerDivider);
			// run the rows on i
			for (int i = zoneToProcess.getYi(); i < lastRowIndex && !isZoneRemoved; i++) {
				// run the line on j
				for (int j = zoneToProcess.getXi(); j <= zoneToProcess.getXf() && i < lastRowIndex && !isZoneRemoved; j++) {
					Cell currCell = cells.get(i, j);
					
					ASCellProcessor cellProcessor = new ASCellProcessor(null!=this.mappingManager? new MappingManager(issueMap, this.getSharedVariables(), this.mappingManager.getClauseIssues()) : new MappingManager(issueMap, this.getSharedVariables()), 
							super.getDataFromContext(), 
							super.getData(), 
							super.getSharedVariables(), currCell, i, j, 
							this.getProcessParameters());
					
					
					ZoneProcessed processedZone = cellProcessor.process(this.getWorksheet(), this.getComponentContainer(), zoneToProcess, innerContextEpi);
					
					// Unless the cell is a single field, its row change moves lastRowIndex, so the
					// walk reaches rows the cell added and stops short of rows it removed. A
					// lastRowIndex one above the start row means the whole block was removed, and
					// the walk stops. After a removal, j becomes -1, so the row is rescanned from
					// column 0.
					if(processedZone!=null){
						if(!processedZone.isSingleField()){
							/// if its single field we don't count the value for the last row
							lastRowIndex += processedZone.getTotalRows();
							if(lastRowIndex+1 == zoneToProcess.getYi()){
								isZoneRemoved = true;
							} else if (processedZone.isRemoved()) {
								// we remove a cell so we must process again the row
								j = -1;
							}						
						}
					}
				}
				
				// currRow follows the walk one row at a time but never passes lastRowIndex.
				if(!isZoneRemoved){
					if(currRow < lastRowIndex){
						// GO Next Row
						currRow++;
					}
				}
				innerContextEpi.setDivider(lastRowIndex);
				innerContextEpi.updateProgress(this.getComponentContainer().getExportProgressManager());
			}
			LOGGER.debug("Last row processed:"+lastRowIndex);
			
			count++;
			
			// A second pass runs every cell from the start row to the final lastRowIndex again
			// with the same map. Inside a loop or the main section, it adds each reported row
			// change to currRow.
			for (int i = zoneToProcess.getYi(); i < lastRowIndex; i++) {
				// run the line on j
				for (int j = zoneToProcess.getXi(); j <= zoneToProcess.getXf(); j++) {
					Cell currCell = cells.get(i, j);
					
					ASCellProcessor cellProcessor = new ASCellProcessor(null!=this.mappingManager? new MappingManager(issueMap, this.getSharedVariables(), this.mappingManager.getClauseIssues()) : new MappingManager(issueMap, this.getSharedVariables()), 
							super.getDataFromContext(), 
							super.getData(), 
							super.getSharedVariables(), 
							currCell, i, j, this.getProcessParameters());
					
					ZoneProcessed processedZone = cellProcessor.process(this.getWorksheet(), this.getComponentContainer(), zoneToProcess, innerContextEpi);

					if(null!=processedZone && (this.isInsideDynamicContext() || this.isMainSection())){
						currRow += processedZone.getTotalRows();
					}
				}
			}
			contextEpi.updateProgress(this.getComponentContainer().getExportProgressManager());
		}else{
			for(Map<String, Object> issueMap : issueList){
				// Once a break is flagged, every remaining map skips its body; the flag is cleared
				// only after the loop ends.
				if(!getProcessParameters().isToBreak()){
				
					// duplicate the template for every issue but the last
					if(count < issueList.size() - 1 ){
						
									
						if (this.isInsideDynamicContext()) {
							LOGGER.debug("Inserting rows");
							// Inserting yWindow rows below the current copy first keeps the paste
							// from overwriting rows that follow the zone.
							cells.insertRows(currRow + yWindow, yWindow);
							LOGGER.debug("Rows created");
						}
						
						LOGGER.debug("Duplicating template zone");
						super.copyTemplate(cells, currRow, xWindow, yWindow, super.getZone());
						LOGGER.debug("Duplicating template zone...done");
						
					}
					
					zoneToProcess = new BasicZone(super.getZone().getXi(), super.getZone().getXf(), currRow, currRow + yWindow);
					LOGGER.debug("Processing zone: " + zoneToProcess);
					boolean isZoneRemoved = false;
					boolean skipProcessing=false;
					// lastRowIndex restarts at this copy's end row and then moves with every row
					// change its cells report.
					lastRowIndex = zoneToProcess.getYf();
					int innerDivider = lastRowIndex;
					ExportProgressInfo innerContextEpi = contextEpi.clone(innerDivider);
					// run the rows on i
					for (int i = zoneToProcess.getYi(); i < lastRowIndex && !isZoneRemoved; i++) {
						// run the line on j
						for (int j = zoneToProcess.getXi(); j <= zoneToProcess.getXf() && i < lastRowIndex && !isZoneRemoved; j++) {
							Cell currCell = cells.get(i, j);
							
							ASCellProcessor cellProcessor = new ASCellProcessor(null!=this.mappingManager?new MappingManager(issueMap, this.getSharedVariables(), this.mappingManager.getClauseIssues()):new MappingManager(issueMap, this.getSharedVariables()), 
									super.getDataFromContext(), 
									super.getData(), super.getSharedVariables(), currCell, i, j, this.getProcessParameters());
							
							
							ZoneProcessed processedZone = cellProcessor.process(this.getWorksheet(), this.getComponentContainer(), zoneToProcess, innerContextEpi);
							// A cell can ask for its row to be run again: i is stepped back once,
							// and the request is cleared so that it applies a single time.
							if(getProcessParameters().isDecrementStaticIndex()){
								i--;
								getProcessParameters().setDecrementStaticIndex(false);
							}
							// With several maps, a continue request deletes the rows from the
							// continue row to the end of this copy, including the cell's growth.
							// It then moves both currRow and lastRowIndex to the continue row and
							// ends this row's column walk.
							if(issueList.size()>1 && getProcessParameters().isToForContinue()){
								cells.deleteRows(getProcessParameters().getBreakContinueRow(), (lastRowIndex+processedZone.getTotalRows())-getProcessParameters().getBreakContinueRow());
								currRow = getProcessParameters().getBreakContinueRow();
								lastRowIndex = getProcessParameters().getBreakContinueRow();
								break;
							}
							if(processedZone!=null){
								if(!processedZone.isSingleField()){
									/// if its single field we don't count the value for the last row
									lastRowIndex += processedZone.getTotalRows();
									if(lastRowIndex+1 == zoneToProcess.getYi()){
										isZoneRemoved = true;
									} else if (processedZone.isRemoved()) {
										// we remove a cell so we must process again the row
										j = -1;
									}						
								}
							}
						}
						
						if(!isZoneRemoved){
							// currRow is not advanced while a continue request is pending, because
							// the rows from that point on were just deleted.
							if(currRow < lastRowIndex && !getProcessParameters().isToForContinue()){
								// GO Next Row
								currRow++;
							}
						}
						innerContextEpi.setDivider(lastRowIndex);
						innerContextEpi.updateProgress(this.getComponentContainer().getExportProgressManager());
						// Break deletes from currRow to this copy's end, plus the copy already
						// made for a later map when there is one. For example, currRow 12,
						// lastRowIndex 15, yWindow 3 and a later map delete 6 rows starting at row
						// 12.
						if(issueList.size()>1){
							if(getProcessParameters().isToBreak()){
								cells.deleteRows(currRow, lastRowIndex - currRow + (count < issueList.size() - 1 ? yWindow : 0));
								lastRowIndex = currRow;
								break;
							}
							if(getProcessParameters().isToForContinue()){
								break;
							}
						}
					}
					LOGGER.debug("Last row processed:"+lastRowIndex);
					
					count++;
					boolean skipProcessStaticZone=false;
					// The second pass is skipped after a break or continue, since part of this
					// copy's rows were cut.
					if(issueList.size()>1 && (getProcessParameters().isToForContinue() || getProcessParameters().isToBreak())){
						skipProcessStaticZone=true;
					}
					
					if(!skipProcessStaticZone){
						for (int i = zoneToProcess.getYi(); i < lastRowIndex; i++) {
							// run the line on j
							for (int j = zoneToProcess.getXi(); j <= zoneToProcess.getXf(); j++) {
								Cell currCell = cells.get(i, j);
								
								ASCellProcessor cellProcessor = new ASCellProcessor(null!=this.mappingManager? new MappingManager(issueMap, this.getSharedVariables(), this.mappingManager.getClauseIssues()) : new MappingManager(issueMap, this.getSharedVariables()), 
										super.getDataFromContext(), 
										super.getData(), 
										super.getSharedVariables(), 
										currCell, i, j, this.getProcessParameters());
								
								ZoneProcessed processedZone = cellProcessor.process(this.getWorksheet(), this.getComponentContainer(), zoneToProcess, innerContextEpi);
			
								if(null!=processedZone && (this.isInsideDynamicContext() || this.isMainSection())){
									currRow += processedZone.getTotalRows();
								}
							}
						}
					}
					contextEpi.updateProgress(this.getComponentContainer().getExportProgressManager());
				}
			
				// The continue request and its row are reset for each map so the next map starts
				// clean. Break is reset only after the loop, which keeps it in force for every
				// later map.
				if(issueList.size()>1){
					if(this.getProcessParameters().isToForContinue()){
						this.getProcessParameters().setIsToForContinue(false);
						this.getProcessParameters().setBreakContinueRow(0);
					}
				}
			}
			if(issueList.size()>1){
				if(this.getProcessParameters().isToBreak()){
					getProcessParameters().setIsToBreak(false);
				}
			}
		}
		
		// If we remove more that we add we get a negative value that represents the number of lines deleted
		int totalRows = lastRowIndex - super.getZone().getYi();
		// the initial height is not counted in the result
		if(totalRows == yWindow){
			totalRows = 0;
		}else{
			totalRows -= yWindow;
		}
		
		// lastRowIndex ends at the last copy's end, so subtracting the start row spans all copies,
		// and the template height is then taken off. For example, start row 5, yWindow 3 and a
		// final lastRowIndex of 14 give 9 - 3 = 6 added rows. A shrunken or removed block yields a
		// negative count.
		return ZoneProcessed.create(totalRows);
	}

	/**
	 * Static zones have nothing to clear.
	 */
	@Override
	protected void clear() {
	}

	public boolean isInsideDynamicContext() {
		return this.insideDynamicContext;
	}
	
	public static StaticZoneProcessor createMainStaticProcessor(final Worksheet ws, final Zone zone,
			final List<Map<String, Object>> dataFromContext, final ComponentContainer componentContainer,
			final Map<String, Object> sharedVariables, final List<Map<String, Object>> data,
			final ProcessParameters processParameters) {
		// Main-section processor: reads the context list, inserts no rows before copying, and has
		// no mapping manager.
		return new StaticZoneProcessor(ws, 
				zone, 
				dataFromContext, 
				componentContainer, 
				sharedVariables, data, false, true, null, processParameters);
	}

	public static StaticZoneProcessor createStaticInsideDynProcessor(final Worksheet ws, final Zone zoneFor,
			final List<Map<String, Object>> dataFromContext, final ComponentContainer componentContainer,
			final Map<String, Object> sharedVariables, final List<Map<String, Object>> data, 
			final ProcessParameters processParameters, final ExportProgressInfo epi) {
		// Dynamic-context processor, used by BaseZoneProcessor with the filtered list: blank rows
		// are inserted before each copy.
		return new StaticZoneProcessor(ws, 
				zoneFor, 
				dataFromContext, 
				componentContainer, 
				sharedVariables, data, true, false, null, processParameters, epi);
	}



	public static StaticZoneProcessor createStaticInsideIterProcessor(final Worksheet ws, final Zone zone,
			final List<Map<String, Object>> dataFromContext, final ComponentContainer componentContainer,
			final Map<String, Object> sharedVariables,
			final MappingManager mappingManager,
			final List<Map<String, Object>> data,
			final ProcessParameters processParameters, 
			final ExportProgressInfo epi) {
		// Standalone processor: it processes only the mapping manager's issue map, so
		// mappingManager must not be null.
		return new StaticZoneProcessor(ws, zone, dataFromContext, componentContainer, sharedVariables, data, false, false, mappingManager, processParameters, epi);
	}

	public boolean isMainSection() {
		return mainSection;
	}
	
	public void setMainSection(final boolean mainSection) {
		this.mainSection = mainSection;
	}
}
