package com.aspose.words;

/** Stand-in for Aspose.Words DocumentBase: the root of a node tree and its resource loading. */
public abstract class DocumentBase extends CompositeNode {
	IResourceLoadingCallback resourceLoadingCallback;

	DocumentBase() {
		super(null);
		doc = this;
	}

	public void setResourceLoadingCallback(IResourceLoadingCallback callback) {
		resourceLoadingCallback = callback;
	}

	@Override
	void adopt(DocumentBase d) {
		// a document owns itself
	}

	@Override
	void copyFields(boolean deep) {
		doc = this;
		super.copyFields(deep);
	}
}
