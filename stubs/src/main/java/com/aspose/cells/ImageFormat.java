package com.aspose.cells;

/** Stand-in for Aspose.Cells' ImageFormat: an ImageIO format name. */
public final class ImageFormat {

	final String name;

	private ImageFormat(String name) {
		this.name = name;
	}

	public static ImageFormat getPng() {
		return new ImageFormat("png");
	}
}
