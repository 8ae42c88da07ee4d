package com.aspose.words;

/** Stand-in for Aspose.Words Paragraph: runs, fields and shapes ended by a paragraph mark. */
public class Paragraph extends CompositeNode {
	ParagraphFormat format = new ParagraphFormat();

	public Paragraph(DocumentBase doc) {
		super(doc);
	}

	@Override
	public int getNodeType() {
		return NodeType.PARAGRAPH;
	}

	public NodeCollection<Run> getRuns() {
		return typed(NodeType.RUN);
	}

	public ParagraphFormat getParagraphFormat() {
		return format;
	}

	public boolean isEndOfSection() {
		return parent instanceof Body && parent.getLastChild() == this;
	}

	/** Text with the mark that ends it: section break, cell end or paragraph break. */
	@Override
	public String getText() {
		boolean last = parent != null && parent.getLastChild() == this;
		return super.getText() + (isEndOfSection() ? "\f" : last && parent instanceof Cell ? "\u0007" : "\r");
	}

	@Override
	void copyFields(boolean deep) {
		format = format.copy();
		super.copyFields(deep);
	}
}
