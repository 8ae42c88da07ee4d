package com.aspose.words;

import java.awt.Color;

/** Stand-in for Aspose.Words Font: bold, italic, underline, size, colour and name of a run; null = as in the source. */
public class Font implements Cloneable {
	Boolean bold, italic;
	Integer underline;
	Double size;
	Color color;
	String name;
	int styleIdentifier;

	public void setColor(Color color) {
		this.color = color;
	}

	public void setUnderline(int underline) {
		this.underline = underline;
	}

	public void setStyleIdentifier(int styleIdentifier) {
		this.styleIdentifier = styleIdentifier;
	}

	boolean isBold() {
		return Boolean.TRUE.equals(bold);
	}

	Font copy() {
		try {
			return (Font) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
