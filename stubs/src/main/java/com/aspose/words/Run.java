package com.aspose.words;

/** Stand-in for Aspose.Words Run: a piece of text with one font. */
public class Run extends Node {
	String text;
	Font font = new Font();

	public Run(DocumentBase doc) {
		this(doc, "");
	}

	public Run(DocumentBase doc, String text) {
		super(doc);
		this.text = text;
	}

	@Override
	public int getNodeType() {
		return NodeType.RUN;
	}

	@Override
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
	}

	public Font getFont() {
		return font;
	}

	@Override
	void copyFields(boolean deep) {
		font = font.copy();
	}
}
