package com.aspose.words;

/** Stand-in for Aspose.Words Row: a table row; its text ends with the row mark. */
public class Row extends CompositeNode {
	public Row(DocumentBase doc) {
		super(doc);
	}

	@Override
	public int getNodeType() {
		return NodeType.ROW;
	}

	public NodeCollection<Cell> getCells() {
		return typed(NodeType.CELL);
	}

	@Override
	public String getText() {
		return super.getText() + "\u0007";
	}
}
