package com.aspose.words;

/** Stand-in for Aspose.Words Shape: an inline picture, chart or OLE object (sizes in points). */
public class Shape extends CompositeNode {
	byte[] image;
	double width, height;
	boolean chart;
	OleFormat ole;
	/** The source run XML of a drawing that is not a plain picture, with the source it came from. */
	Object raw, rawSource;

	Shape(DocumentBase doc) {
		super(doc);
	}

	@Override
	public int getNodeType() {
		return NodeType.SHAPE;
	}

	public boolean hasChart() {
		return chart;
	}

	public OleFormat getOleFormat() {
		return ole;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public void setHeight(double height) {
		this.height = height;
	}
}
