/*
 * Runs a template zone bounded by marker rows against a list of issue maps. An optional filter
 * expression from the zone's parameters narrows the list. A StaticZoneProcessor in dynamic mode
 * then repeats the zone body once per remaining map, and the marker rows above and below the body
 * are deleted. The returned ZoneProcessed carries the net row change, so callers can shift the
 * zones that follow. Subclasses supply clear and can use copyTemplate and bluidProcessedZone.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer;

import com.aspose.cells.Cells;
import com.aspose.cells.PasteOptions;
import com.aspose.cells.Range;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterEngineConstants;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.StaticZone;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.Zone;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class BaseZoneProcessor implements ZoneProcessor {
	private static final Logger LOGGER = Logger.getLogger(BaseZoneProcessor.class);

	private Worksheet worksheet;
	
	/**
	 * the zone to process 
	 */
	private Zone zone;

	/**
	 * the data to process.
	 */
	private List<Map<String, Object>> dataFromContext;
	
	/**
	 * Full issue list. When a filter applies, BulkIssueIndex and BulkIssuesCount are written into
	 * each of its maps, so these keys stay in the same map objects after this processor is done.
	 */
	private List<Map<String, Object>> data;

	private ComponentContainer componentContainer;

	/**
	 * The same map instance is handed unchanged to the nested StaticZoneProcessor, so values
	 * written while processing cells of this zone are visible there.
	 */
	private final Map<String, Object> sharedVariables;

	
	private ProcessParameters processParameters;
	
	private ExportProgressInfo epi;
	
	public BaseZoneProcessor(
			final Worksheet wb, final Zone zone,
			final List<Map<String, Object>> dataFromContext, final ComponentContainer componentContainer,
			final Map<String, Object> sharedVariables, final List<Map<String, Object>> data,
	        final ProcessParameters processParameters,  final ExportProgressInfo epi
	) {
		this.worksheet = wb;
		this.zone = zone;
		this.data = data;
		
		this.componentContainer = componentContainer;
		this.sharedVariables = sharedVariables;
		this.dataFromContext = dataFromContext;
		this.processParameters = processParameters;
		this.epi = epi;
	}
	
	protected abstract void clear();

	
	
	@Override
	public ZoneProcessed process() throws Exception {
		LOGGER.debug("Start processing zone:" + zone);
		return this.apllyValues();
	}

	/**
	 * @return
	 * @throws Exception
	 */
	private ZoneProcessed apllyValues() throws Exception {
		// Rows are deleted at the end, so the zone coordinates read here must still describe the
		// sheet as it was before processing.
		LOGGER.debug("Applying values.");

		Cells cells = this.worksheet.getCells();
				
		List<Map<String, Object>> issuesList = new ArrayList<Map<String,Object>>();
		
		//Apply filters
		String filterString = XporterBuilderUtils.getAttributeValue("filter", this.zone.getParameters());
		boolean filter = false;
		// A map is kept when the filter evaluates to true for it. The index and count are written
		// first so the expression can refer to them: with three maps, the second sees
		// BulkIssueIndex 1 and BulkIssuesCount 3.
		if(null!=filterString && filterString.length()>0){
			LOGGER.debug("There a filter to be applied.");
			LOGGER.debug("filterString: " + filterString);
			int bulkIssueIndex = 0;
			for(Map<String, Object> issueMap : data){
				issueMap.put("BulkIssueIndex", bulkIssueIndex);
				issueMap.put("BulkIssuesCount", data.size());
				filter = !XporterBuilderUtils.evaluate(filterString, issueMap);
				if(!filter)
					issuesList.add(issueMap);
				bulkIssueIndex++;
			}
			// The filtered list replaces dataFromContext even when it is empty, which sends
			// control to the branch that removes the whole zone.
			this.dataFromContext = issuesList;
		}
		LOGGER.debug("Iterating over Issues.");
		ZoneProcessed result = ZoneProcessed.create(); 
		
		if(this.dataFromContext.size() > 0){			
			// The inner zone is built from Xi, Yi and Xf+1 and closed at Yf, so only the body
			// between the markers is repeated, once per map in dataFromContext.
			Zone staticZone = new StaticZone(this.zone.getXi(), this.zone.getYi(), this.zone.getXf() + 1, null);
			staticZone.close( this.zone.getYf());
			ZoneProcessor staticZoneInsideFor = StaticZoneProcessor.createStaticInsideDynProcessor(this.worksheet, staticZone,
					this.dataFromContext, this.componentContainer, this.sharedVariables, this.data, this.getProcessParameters(), epi);
			ZoneProcessed processedStaticZone = staticZoneInsideFor.process();
			
			//delete zone start and end
			cells.deleteRow(this.zone.getYi() - 1);
			// Every branch returns the body's row change minus DEF_ROWS_COUNT and deletes the row
			// at Yf plus that change. For example, Yi 5, Yf 8 and a body that grew by 6 rows
			// delete rows 4 and 14, returning 6 minus DEF_ROWS_COUNT.
			if(processedStaticZone.getTotalRows() == 0){
				result.setTotalRows(-XporterEngineConstants.DEF_ROWS_COUNT);
				cells.deleteRow(this.zone.getYf() + processedStaticZone.getTotalRows());
			}else if(processedStaticZone.getTotalRows() > 0){
				result.setTotalRows(processedStaticZone.getTotalRows() - XporterEngineConstants.DEF_ROWS_COUNT);
				cells.deleteRow(this.zone.getYf()+processedStaticZone.getTotalRows());				
			}
			else{
				result.setTotalRows(-XporterEngineConstants.DEF_ROWS_COUNT + processedStaticZone.getTotalRows());
				cells.deleteRow(this.zone.getYf()+processedStaticZone.getTotalRows());
			}
		}else{
			// With no maps left, the body and both markers go at once: height plus DEF_ROWS_COUNT
			// rows are deleted starting at the start marker, and the result is that count negated.
			result.setTotalRows((XporterEngineConstants.DEF_ROWS_COUNT + this.getZone().getHeight()) * -1);
			cells.deleteRows(this.zone.getYi() - 1, this.zone.getHeight()+XporterEngineConstants.DEF_ROWS_COUNT);
		}
			
		return result;
	}


	protected void copyTemplate(final Cells cells, 
			final int currRow,
			final int xWindow,
			final int yWindow,
			final Zone zone) {
		LOGGER.debug("Start copying template.");	
		
		// Aspose createRange takes first row, first column, row count and column count. The source
		// is therefore yWindow rows by xWindow columns at currRow, and the target is the
		// same-sized block directly below it. For example, currRow 10, yWindow 3, xWindow 4 and Xi
		// 2 copy rows 10 to 12, columns 2 to 5, into rows 13 to 15.
		Range rangeFrom = cells.createRange(currRow, zone.getXi(), yWindow, xWindow);
		Range rangeToInsert = cells.createRange(currRow + yWindow, zone.getXi(),
				rangeFrom.getRowCount(), rangeFrom.getColumnCount());
		
		PasteOptions opts = new PasteOptions();
		opts.setPasteType(0);
		// A failed copy is only logged at debug level and the method returns normally, so the
		// caller goes on with whatever the target rows already held.
		try{
			rangeToInsert.copy(rangeFrom, opts);
		}
		catch(Exception e){
			LOGGER.debug("Exception copytemplate: ", e);
		}
		
		
		LOGGER.debug("Template copied.");
	}

	/**
	 * @return the worksheet
	 */
	public Worksheet getWorksheet() {
		return this.worksheet;
	}
	
	/**
	 * @return the zone
	 */
	public Zone getZone() {
		return zone;
	}

	/**
	 * @return the data
	 */
	public List<Map<String, Object>> getData() {
		return this.data;
	}
	


	/**
	 * @return the componentContainer
	 */
	public ComponentContainer getComponentContainer() {
		return componentContainer;
	}

	/**
	 * @param componentContainer the componentContainer to set
	 */
	public void setComponentContainer(ComponentContainer componentContainer) {
		this.componentContainer = componentContainer;
	}

	/**
	 * @return the sharedVariables
	 */
	public Map<String, Object> getSharedVariables() {
		return sharedVariables;
	}

	/**
	 * Rows beyond the height are reported as added. When fewer rows were added than removed, the
	 * height minus the added rows is reported as removed. For example, height 3 with 5 added gives
	 * 2 added rows, and 1 added against 3 removed gives 2 removed rows.
	 */
	protected ZoneProcessed bluidProcessedZone(final int totalAddedLinesCount, final int totalRemovedLinesCount, final int height) {
		ZoneProcessed processedZone = ZoneProcessed.create();
		if(totalAddedLinesCount > height){
			processedZone.addRows( (totalAddedLinesCount - height) );
		}
		if(totalAddedLinesCount < totalRemovedLinesCount)
			processedZone.addRemovedRows(height - totalAddedLinesCount);
		return processedZone;
	}

	
	public List<Map<String, Object>> getDataFromContext() {
		return this.dataFromContext;
	}
	
	public ProcessParameters getProcessParameters() {
		return processParameters;
	}
	
}
