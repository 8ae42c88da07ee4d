/*
 * Extends the base expression model with the settings parsed from a field placeholder: output
 * format, locale, field name, function type, pattern, and the name of a JQL issues iteration
 * variable.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.FunctionType;

public	class FieldModel extends BaseModel{
	/**
	 * Format and locale are kept as plain strings; nothing here checks or parses them.
	 */
	private String format;
	private String locale;
	private String fieldName;
	private FunctionType functionType;
	private String pattern;
	private String jqlIssuesIterationVar;
	
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public String getLocale() {
		return locale;
	}
	public void setLocale(String locale) {
		this.locale = locale;
	}
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public FunctionType getFunctionType() {
		return functionType;
	}
	public void setFunctionType(FunctionType functionType) {
		this.functionType = functionType;
	}
	public String getPattern() {
		return pattern;
	}
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	public String getJqlIssuesIterationVar() {
		return jqlIssuesIterationVar;
	}
	public void setJqlIssuesIterationVar(String jqlIssuesIterationVar) {
		this.jqlIssuesIterationVar = jqlIssuesIterationVar;
	}
	
	
}
