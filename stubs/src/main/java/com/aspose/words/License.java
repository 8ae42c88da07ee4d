package com.aspose.words;

import java.io.InputStream;

/**
 * Stand-in for Aspose.Words License. No licence exists here: the stand-in cannot verify one, so every licence
 * given is refused and the product stays unlicensed.
 */
public class License {
	public boolean getIsLicensed() {
		return false;
	}

	public void setLicense(InputStream stream) {
		if (stream == null) throw new IllegalArgumentException("stream");
		throw new IllegalStateException("The licence is not valid.");
	}
}
