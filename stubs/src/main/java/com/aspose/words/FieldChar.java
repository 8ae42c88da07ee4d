package com.aspose.words;

/** Stand-in for Aspose.Words FieldChar: a field start, separator or end mark (text \u0013, \u0014, \u0015). */
public class FieldChar extends Node {
	final int type;
	Font font = new Font();

	FieldChar(DocumentBase doc, int type) {
		super(doc);
		this.type = type;
	}

	@Override
	public int getNodeType() {
		return type;
	}

	@Override
	public String getText() {
		return String.valueOf((char) (0x13 + type - NodeType.FIELD_START));
	}

	public Font getFont() {
		return font;
	}

	@Override
	void copyFields(boolean deep) {
		font = font.copy();
	}

	/** Makes the mark of the given node type. */
	static FieldChar of(DocumentBase doc, int type) {
		return type == NodeType.FIELD_START ? new FieldStart(doc) : type == NodeType.FIELD_END ? new FieldEnd(doc) : new FieldChar(doc, type);
	}
}
