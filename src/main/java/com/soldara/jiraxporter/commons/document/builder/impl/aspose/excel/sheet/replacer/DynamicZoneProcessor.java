/*
 * Processes a dynamic zone through BaseZoneProcessor's filtering, body repetition and marker-row
 * deletion. Its own contribution is clear, which blanks the marker cells on the rows just above
 * and below the zone, at Yi-1 and Yf+1.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer;

import com.aspose.cells.Cells;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.Zone;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DynamicZoneProcessor extends BaseZoneProcessor implements ZoneProcessor {
	private static final Logger LOGGER = Logger.getLogger(DynamicZoneProcessor.class);
	
	public DynamicZoneProcessor(
			final Worksheet workbook, final Zone zone,
			final List<Map<String, Object>> dataFromContext, final ComponentContainer componentContainer,
			final Map<String, Object> sharedVariables, final List<Map<String, Object>> data,
			final ProcessParameters processParameters, final ExportProgressInfo epi) {
		// All arguments, including the progress info, go unchanged to the base class, which holds
		// every piece of state this processor uses.
		super(workbook, zone, dataFromContext, componentContainer, sharedVariables, data, processParameters, epi);
	}

	@Override
	protected void clear() {
		LOGGER.debug("Clear data started.");
		Cells cells = super.getWorksheet().getCells();

		// A one-column zone clears both the value and the style of its two marker cells. A wider
		// zone clears only values, for columns from Xi up to but not including Xf, and leaves the
		// styles in place.
		if(super.getZone().getXi() == super.getZone().getXf()){
			cells.get(super.getZone().getYi()-1, super.getZone().getXi()).setValue(null);
			cells.get(super.getZone().getYi()-1, super.getZone().getXi()).setStyle(null);
			cells.get(super.getZone().getYf()+1, super.getZone().getXi()).setValue(null);
			cells.get(super.getZone().getYf()+1, super.getZone().getXi()).setStyle(null);
		}else{
			// clear the rows just above and below the zone
			for(int i = super.getZone().getXi(); i < super.getZone().getXf(); i++){
				// The row indexes are fixed at Yi-1 and Yf+1, so clear must run before any rows
				// are inserted or deleted, or it would blank the wrong cells.
				cells.get(super.getZone().getYi()-1, i).setValue(null);
				cells.get(super.getZone().getYf()+1, i).setValue(null);
			}
		}
		LOGGER.debug("Clear data done.");
	}
}
