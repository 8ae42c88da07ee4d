/*
 * Loop zone whose row span changes when it is closed. Before close it covers only the marker row,
 * and isComplete stays false until close runs.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone;

import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils.IterationMode;

/**
 * Loop zone ("&amp;{for ...}" or "#{for ...}"). While open it starts at the marker row, so the search
 * for its end begins on the next row; once closed on the end marker row it holds only the body rows
 * between the two markers (Yi-1 is the start marker, Yf+1 the end marker).
 */
public class DynamicZone extends Zone {

	private final int markerRow;
	private boolean complete;

	public DynamicZone(int xi, int markerRow, int xf, IterationMode mode, String markerText) {
		super(xi, markerRow, xf, markerRow, markerText);
		this.markerRow = markerRow;
	}

	/**
	 * @param endRow the row of the end marker
	 */
	@Override
	public void close(int endRow) {
		// For example, marker row 2 and end row 6 give Yi 3, Yf 5 and height 3. An end marker
		// directly after the start marker (row 3) gives Yi 3, Yf 2 and height 0.
		this.yi = markerRow + 1;
		this.yf = endRow - 1;
		this.complete = true;
	}

	public boolean isComplete() {
		return complete;
	}
}
