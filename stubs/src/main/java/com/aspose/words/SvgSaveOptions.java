package com.aspose.words;

/** Stand-in for Aspose.Words SvgSaveOptions: SVG output, with images embedded or left out. */
public class SvgSaveOptions extends SaveOptions {
	boolean exportEmbeddedImages;

	public void setExportEmbeddedImages(boolean exportEmbeddedImages) {
		this.exportEmbeddedImages = exportEmbeddedImages;
	}

	@Override
	public int getSaveFormat() {
		return SaveFormat.SVG;
	}
}
