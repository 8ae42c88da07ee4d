/*
 * Lets for and if models share accessors for a same-line expression and its inside expression.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

public interface ISameLine {
	public String getSameLineExpression();
	public void setSameLineExpression(String sameLineExpression);
	public String getSameLineInsideExpression();
	public void setSameLineInsideExpression(String sameLineInsideExpression);
}
