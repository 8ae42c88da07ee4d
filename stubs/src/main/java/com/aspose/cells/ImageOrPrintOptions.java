package com.aspose.cells;

/** Stand-in for Aspose.Cells' ImageOrPrintOptions: only the image format. */
public class ImageOrPrintOptions {

	String format = "png";

	public void setImageFormat(ImageFormat imageFormat) {
		format = imageFormat.name;
	}
}
