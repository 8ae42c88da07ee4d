package com.aspose.words;

/** Stand-in for Aspose.Words ParagraphFormat: the paragraph alignment (0 left, 1 center, 2 right, 3 justify). */
public class ParagraphFormat {
	Integer alignment;

	public int getAlignment() {
		return alignment == null ? 0 : alignment;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	ParagraphFormat copy() {
		ParagraphFormat f = new ParagraphFormat();
		f.alignment = alignment;
		return f;
	}
}
