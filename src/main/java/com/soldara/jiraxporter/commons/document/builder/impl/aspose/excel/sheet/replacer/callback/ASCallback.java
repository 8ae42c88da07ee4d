package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.callback;

import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.ZoneProcessed;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.Zone;

/**
 * Callback run over a zone of a worksheet. The returned ZoneProcessed records the rows and columns
 * the zone added or removed.
 */
public interface ASCallback {
	/**
	 * 
	 * @param sheet
	 *            The worksheet to process
	 * @param componentContainer
	 *            The component container
	 * @param zone
	 *            The zone to process
	 * @param epi
	 * 			  The export process information      
	 * @return The ZoneProcessed info
	 */
	public ZoneProcessed process(Worksheet sheet,ComponentContainer componentContainer, Zone zone, ExportProgressInfo epi) throws Exception;
}
