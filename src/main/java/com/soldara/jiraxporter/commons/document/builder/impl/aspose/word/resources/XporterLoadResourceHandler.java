/*
 * Supplies images and other external resources to Aspose Words while it loads a document, reading
 * them through the resource manager held by the component container. Each loading request passes
 * its original URI to the manager, and the answer decides whether Aspose uses the returned bytes
 * or fetches the resource itself.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.resources;

import com.aspose.words.IResourceLoadingCallback;
import com.aspose.words.ResourceLoadingAction;
import com.aspose.words.ResourceLoadingArgs;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;

/**
 * Loads the images and other resources a document refers to through the resource manager, so
 * Jira attachments and pages are read with the exporting user's rights.
 */
public class XporterLoadResourceHandler implements IResourceLoadingCallback {

	/**
	 * Source of the resource manager, which is looked up again for every resource.
	 */
	private final ComponentContainer componentContainer;

	public XporterLoadResourceHandler(ComponentContainer componentContainer) {
		this.componentContainer = componentContainer;
	}

	/**
	 * Hands the loaded bytes to the document; when nothing could be loaded, the document loads the
	 * resource itself.
	 */
	@Override
	public int resourceLoading(ResourceLoadingArgs args) {
		byte[] data = componentContainer.getResourceManager().loadResource(args.getOriginalUri());
		// An empty array is treated like null, so Aspose never receives zero bytes as a resource.
		if (data == null || data.length == 0) {
			return ResourceLoadingAction.DEFAULT;
		}
		// The bytes must be set on the arguments before USER_PROVIDED is returned, because that
		// action makes Aspose read them from the arguments.
		args.setData(data);
		return ResourceLoadingAction.USER_PROVIDED;
	}
}
