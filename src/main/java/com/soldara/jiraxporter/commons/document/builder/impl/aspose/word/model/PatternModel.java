/*
 * Value object made once per match. The code is created in the constructor, so it stays fixed for
 * the object's life.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.StringHelper;

/**
 * One match of a statement pattern in a text: the matched text, its start and its end (exclusive),
 * and a random code of the same length that can stand in for it.
 */
public class PatternModel {
	private String match;
	private int start;
	private int end;
	private String code;

	public PatternModel(String match, int start, int end) {
		this.match = match;
		this.start = start;
		this.end = end;
		// Because the code has the same length, swapping it in keeps every later index valid. For
		// example, a 15-character match at start 10 still ends at 25 after the swap.
		this.code = StringHelper.getRandomCode(match);
	}

	public String getMatch() {
		return match;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public String getCode() {
		return code;
	}
}
