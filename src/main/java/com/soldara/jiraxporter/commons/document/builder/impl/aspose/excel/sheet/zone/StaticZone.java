/*
 * Stays one row tall until close sets Yf. The columns are fixed when the zone is created.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone;

/**
 * Zone starting at row yi; {@link #close(int)} gives its last row.
 */
public class StaticZone extends Zone {

	public StaticZone(int xi, int yi, int xf, String parameters) {
		super(xi, yi, xf, yi, parameters);
	}
}
