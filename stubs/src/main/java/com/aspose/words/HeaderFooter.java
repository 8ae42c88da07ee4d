package com.aspose.words;

/** Stand-in for Aspose.Words HeaderFooter: a header or footer story of a section. */
public class HeaderFooter extends CompositeNode {
	final boolean header;
	/** OOXML kind: "default", "first" or "even". */
	final String kind;

	HeaderFooter(DocumentBase doc, boolean header, String kind) {
		super(doc);
		this.header = header;
		this.kind = kind;
	}

	@Override
	public int getNodeType() {
		return NodeType.HEADER_FOOTER;
	}
}
