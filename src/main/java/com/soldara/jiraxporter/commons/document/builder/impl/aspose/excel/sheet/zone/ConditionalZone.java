/*
 * Starts one row tall at the if row. Zone.close on the end row stretches Yf, so an if at row 3 and
 * an end at row 7 give a height of 5.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone;

import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils.IterationMode;

/**
 * "#{if (...)}" zone: rows from the if row to the "#{end}" row, both included. The parameters hold
 * the condition.
 */
public class ConditionalZone extends Zone {

	public ConditionalZone(int xi, int ifRow, int xf, IterationMode mode, String condition) {
		super(xi, ifRow, xf, ifRow, condition);
	}
}
