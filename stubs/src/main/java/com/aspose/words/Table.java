package com.aspose.words;

/** Stand-in for Aspose.Words Table: rows of cells. */
public class Table extends CompositeNode {
	public Table(DocumentBase doc) {
		super(doc);
	}

	@Override
	public int getNodeType() {
		return NodeType.TABLE;
	}

	public NodeCollection<Row> getRows() {
		return typed(NodeType.ROW);
	}
}
