/*
 * Zone with all four bounds given and null parameters. The constructor reorders its x, x, y, y
 * arguments into Zone's x, y, x, y order.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone;

/**
 * Plain zone with known bounds; note the x, x, y, y argument order.
 */
public class BasicZone extends Zone {

	public BasicZone(int xi, int xf, int yi, int yf) {
		super(xi, yi, xf, yf, null);
	}
}
