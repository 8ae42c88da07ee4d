/*
 * Its getText is only its children's text, with no cell end mark, unlike Aspose.Words, whose cell
 * text ends with one.
 */
package com.aspose.words;

/** Stand-in for Aspose.Words Cell: a table cell holding paragraphs and tables. */
public class Cell extends CompositeNode {
	public Cell(DocumentBase doc) {
		super(doc);
	}

	@Override
	public int getNodeType() {
		return NodeType.CELL;
	}
}
