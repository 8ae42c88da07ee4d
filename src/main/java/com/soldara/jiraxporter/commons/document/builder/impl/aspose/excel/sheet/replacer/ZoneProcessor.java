/*
 * Single-method contract that processes a zone and reports its outcome.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer;

public interface ZoneProcessor {

	public ZoneProcessed process() throws Exception;
}
