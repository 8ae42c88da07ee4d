/*
 * Records the markup kind of a mapping and the compiled pattern that found it. Both fields stay
 * null until their setters run.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.MarkupType;

import java.util.regex.Pattern;

/**
 * Html, wiki or durationformat mapping, with the pattern that recognised it.
 */
public class MarkupModel extends BaseModel {
	private MarkupType type;
	private Pattern pattern;

	public MarkupType getType() {
		return type;
	}

	public void setType(MarkupType type) {
		this.type = type;
	}

	public void setPattern(Pattern pattern) {
		this.pattern = pattern;
	}
}
