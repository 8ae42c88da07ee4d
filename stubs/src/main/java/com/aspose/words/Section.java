package com.aspose.words;

/** Stand-in for Aspose.Words Section: headers/footers and a body, with page setup. */
public class Section extends CompositeNode {
	/**
	 * Keeps only the section start and column count, unlike the library's full page setup.
	 */
	PageSetup pageSetup = new PageSetup();

	public Section(DocumentBase doc) {
		super(doc);
	}

	@Override
	public int getNodeType() {
		return NodeType.SECTION;
	}

	public Body getBody() {
		for (Node n : kids) if (n instanceof Body) return (Body) n;
		return null;
	}

	public NodeCollection<HeaderFooter> getHeadersFooters() {
		return typed(NodeType.HEADER_FOOTER);
	}

	public PageSetup getPageSetup() {
		return pageSetup;
	}

	@Override
	void copyFields(boolean deep) {
		pageSetup = pageSetup.copy();
		super.copyFields(deep);
	}
}
