package com.aspose.words;

/** Stand-in for Aspose.Words Body: the main text of a section. */
public class Body extends CompositeNode {
	public Body(DocumentBase doc) {
		super(doc);
	}

	@Override
	public int getNodeType() {
		return NodeType.BODY;
	}
}
