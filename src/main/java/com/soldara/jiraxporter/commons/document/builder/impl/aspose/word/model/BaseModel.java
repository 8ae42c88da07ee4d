/*
 * Holds the shared state of a parsed template expression: its original text, the working
 * expression, a value that may already be resolved ahead of time, and pattern data. The other
 * model classes extend it to add their own settings.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

public class BaseModel {
	private String originalExpression;
	private String expression;
	private Object preResolvedExpression;
	
	private PatternModel patternData;
	
	public BaseModel(){}
	
	/**
	 * Leaves originalExpression, preResolvedExpression and patternData null; callers fill them
	 * afterwards through the setters.
	 */
	public BaseModel(String expression){
		this.expression = expression;
	}
	
	public String getOriginalExpression() {
		return originalExpression;
	}

	public void setOriginalExpression(String originalExpression) {
		this.originalExpression = originalExpression;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public PatternModel getPatternData() {
		return patternData;
	}

	public void setPatternData(PatternModel patternData) {
		this.patternData = patternData;
	}

	public Object getPreResolvedExpression() {
		return preResolvedExpression;
	}

	public void setPreResolvedExpression(Object preResolvedExpression) {
		this.preResolvedExpression = preResolvedExpression;
	}
	
	
	
}
