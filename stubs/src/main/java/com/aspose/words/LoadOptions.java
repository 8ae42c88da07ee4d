package com.aspose.words;

/** Stand-in for Aspose.Words LoadOptions: the load format and the resource loading callback. */
public class LoadOptions {
	int loadFormat = LoadFormat.AUTO;
	IResourceLoadingCallback resourceLoadingCallback;

	public void setLoadFormat(int loadFormat) {
		this.loadFormat = loadFormat;
	}

	public void setResourceLoadingCallback(IResourceLoadingCallback callback) {
		resourceLoadingCallback = callback;
	}
}
