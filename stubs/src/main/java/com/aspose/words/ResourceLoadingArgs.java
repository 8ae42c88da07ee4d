package com.aspose.words;

/** Stand-in for Aspose.Words ResourceLoadingArgs: the URI of a resource to load and the data supplied for it. */
public class ResourceLoadingArgs {
	private final String uri;
	byte[] data;

	ResourceLoadingArgs(String uri) {
		this.uri = uri;
	}

	public String getOriginalUri() {
		return uri;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
