/*
 * Extends the base expression model with chart details: whether the chart is in OLE form, its
 * program identifier, and a processed flag that callers set once the chart has been handled.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

public class ChartModel extends BaseModel {
	private boolean isOleFormat;
	private String  progId;
	private boolean processed;
	
	public boolean isOleFormat() {
		return isOleFormat;
	}
	public void setisOleFormat(boolean isOleFormat) {
		this.isOleFormat = isOleFormat;
	}
	public String getProgId() {
		return progId;
	}
	public void setProgId(String progId) {
		this.progId = progId;
	}
	public boolean isProcessed() {
		return processed;
	}
	public void setProcessed(boolean processed) {
		this.processed = processed;
	}
}
