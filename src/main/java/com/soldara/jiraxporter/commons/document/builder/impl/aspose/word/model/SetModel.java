/*
 * Fields of one set statement, filled through setters. The type tells SetProcessor how to turn the
 * stored value into the one it keeps.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.SetType;

/**
 * ${set(variable, value)} statement. The value is the text found in the template until
 * SetProcessor resolves it by type.
 */
public class SetModel extends BaseModel {
	private SetType type;
	private String variableName;
	/**
	 * Typed as Object because a value resolved by type can be a Long, a text, a field value of any
	 * type or a script result.
	 */
	private Object variableValue;
	private String pattern;

	public SetType getType() {
		return type;
	}

	public void setType(SetType type) {
		this.type = type;
	}

	public String getVariableName() {
		return variableName;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public Object getVariableValue() {
		return variableValue;
	}

	public void setVariableValue(Object variableValue) {
		this.variableValue = variableValue;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
}
