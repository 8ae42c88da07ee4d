/*
 * Base for worksheet zones. The columns never change after construction, and only the rows move,
 * through close or through subclasses writing the protected yi and yf.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone;

/**
 * Rectangular block of a worksheet: columns Xi..Xf and rows Yi..Yf (0-based, both inclusive for the
 * width and height), with the text of the marker that opened it as parameters.
 */
public abstract class Zone {

	private final int xi;
	private final int xf;
	protected int yi;
	protected int yf;
	private final String parameters;

	protected Zone(int xi, int yi, int xf, int yf, String parameters) {
		this.xi = xi;
		this.yi = yi;
		this.xf = xf;
		this.yf = yf;
		this.parameters = parameters;
	}

	/**
	 * Sets the last row of the zone.
	 */
	public void close(int row) {
		this.yf = row;
	}

	public int getXi() {
		return xi;
	}

	public int getXf() {
		return xf;
	}

	public int getYi() {
		return yi;
	}

	public int getYf() {
		return yf;
	}

	public int getWidth() {
		// Both ends count, so columns 2..4 give a width of 3. A zone whose end lies before its
		// start gives 0 or less.
		return xf - xi + 1;
	}

	public int getHeight() {
		return yf - yi + 1;
	}

	public String getParameters() {
		return parameters;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [xi=" + xi + ", yi=" + yi + ", xf=" + xf + ", yf=" + yf + ", parameters=" + parameters + "]";
	}
}
