package com.aspose.words;

/** Stand-in for Aspose.Words IResourceLoadingCallback: lets the caller supply the bytes of an external resource. */
public interface IResourceLoadingCallback {
	int resourceLoading(ResourceLoadingArgs args) throws Exception;
}
