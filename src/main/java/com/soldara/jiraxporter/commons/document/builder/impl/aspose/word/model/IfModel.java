/*
 * Describes an if block: a validity flag, a flag marking it as a filter for a for block, and the
 * two same-line expressions required by ISameLine.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

public class IfModel extends BaseModel implements ISameLine {
	
	/**
	 * Both flags default to false until their setters are called.
	 */
	private boolean isValid;
	private boolean isForFilter;
	private String sameLineExpression;
	private String sameLineInsideExpression;
	
	public boolean isValid() {
		return isValid;
	}
	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}
	public boolean isForFilter() {
		return isForFilter;
	}
	public void setForFilter(boolean isForFilter) {
		this.isForFilter = isForFilter;
	}
	
	@Override
	public String getSameLineExpression() {
		return sameLineExpression;
	}
	@Override
	public void setSameLineExpression(String sameLineExpression) {
		this.sameLineExpression = sameLineExpression;
	}
	
	@Override
	public String getSameLineInsideExpression() {
		return sameLineInsideExpression;
	}

	@Override
	public void setSameLineInsideExpression(String sameLineInsideExpression) {
		this.sameLineInsideExpression = sameLineInsideExpression;
	}
}
