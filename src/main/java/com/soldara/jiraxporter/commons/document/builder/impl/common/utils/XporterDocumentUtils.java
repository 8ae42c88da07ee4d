/*
 * Builds Aspose Words load options for reading HTML content, with external resources fetched
 * through the plug-in's resource handler.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.common.utils;

import com.aspose.words.LoadFormat;
import com.aspose.words.LoadOptions;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.resources.XporterLoadResourceHandler;

/**
 * Document loading helpers.
 */
public final class XporterDocumentUtils {

	private XporterDocumentUtils() {
	}

	/**
	 * @return options that load HTML text and fetch its images through the given handler
	 */
	public static LoadOptions getLoadingOptionsForResourceLoading(XporterLoadResourceHandler handler) {
		LoadOptions options = new LoadOptions();
		// HTML is set explicitly, so the input is parsed as HTML and its format is not detected.
		options.setLoadFormat(LoadFormat.HTML);
		// Every external resource the HTML refers to goes through the handler's resourceLoading
		// method.
		options.setResourceLoadingCallback(handler);
		return options;
	}
}
