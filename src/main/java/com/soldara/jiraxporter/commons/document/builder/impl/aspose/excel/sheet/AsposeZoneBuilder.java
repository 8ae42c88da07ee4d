/*
 * Binds a worksheet and component container so that a zone and its progress info can be handed to
 * any ASCallback, returning the callback's ZoneProcessed unchanged.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet;

import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.ZoneProcessed;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.callback.ASCallback;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.Zone;

public class AsposeZoneBuilder {

	private Worksheet worksheet;
	private ComponentContainer componentContainer;
	
	public AsposeZoneBuilder(Worksheet worksheet, ComponentContainer componentContainer) {
		this.worksheet = worksheet;
		this.componentContainer = componentContainer;
	}
	
	/**
	 * Exceptions thrown by the callback propagate to the caller.
	 */
	public ZoneProcessed process(ASCallback callback, Zone zone, ExportProgressInfo epi) throws Exception {
		return callback.process(worksheet, componentContainer, zone, epi);
	}
	
}
