package com.aspose.cells;

import java.io.InputStream;

/** Stand-in for Aspose.Cells' License: the stand-in reads no licence, so none is ever set. */
public class License {

	public static boolean isLicenseSet() {
		return false;
	}

	/**
	 * Always throws, unlike Aspose.Cells, which applies the licence it reads from the stream.
	 */
	public void setLicense(InputStream licence) {
		throw new IllegalStateException(licence == null ? "Aspose.Cells licence file not found" : "The Aspose.Cells stand-in reads no licence");
	}
}
