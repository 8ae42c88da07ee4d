/*
 * Loads the data, the static fields and the container into the shared DataProcessingModel. It then
 * asks DocumentProcessor whether the template is dynamic and takes either the single-pass path or
 * the per-issue path.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.Document;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Entry point of the Word engine. A dynamic document (one with &amp;{for issues} or
 * &amp;{for entries}) is processed once, the block repeating itself per issue; any other document
 * is processed once per issue by IssuesProcessor and the copies are joined.
 */
public class XporterProcessor {

	private static final Logger LOGGER = Logger.getLogger(XporterProcessor.class);

	private final Map<String, List<Map<String, Object>>> data;
	private final Map<String, Object> staticFields;
	private final ComponentContainer componentContainer;

	/**
	 * @param data issue fields, one list of issue maps per key
	 * @param staticFields fixed values, such as the iteration shorthands of WordIterationHelper
	 */
	public XporterProcessor(Map<String, List<Map<String, Object>>> data, Map<String, Object> staticFields,
			ComponentContainer componentContainer) {
		this.data = data;
		this.staticFields = staticFields;
		this.componentContainer = componentContainer;
	}

	public XporterProcessor(List<Map<String, Object>> data, Map<String, Object> staticFields,
			ComponentContainer componentContainer) {
		// The list becomes the only "issues" key of an immutable single-entry map.
		this(Collections.singletonMap("issues", data), staticFields, componentContainer);
	}

	/**
	 * @return the processed document: the given one for a dynamic document, a new one otherwise
	 */
	public Document process(Document doc, ProcessParameters processParameters, DataProcessingModel dataProcessing)
			throws XporterInterruptException {
		// These must be set on the model before either processor runs, because both read the data,
		// fields and services from it.
		dataProcessing.setData(data);
		dataProcessing.setStaticFields(staticFields);
		dataProcessing.setComponentContainer(componentContainer);
		DocumentProcessor documentProcessor = new DocumentProcessor(dataProcessing, processParameters);
		if (documentProcessor.isDynamicDocument(doc)) {
			LOGGER.debug("Processing dynamic document.");
			// Mappings outside the issues block read the first issue.
			List<Map<String, Object>> first = data.isEmpty() ? Collections.emptyList() : data.values().iterator().next();
			// Copied into a new HashMap, so puts into the fields leave the source issue map in
			// data unchanged.
			dataProcessing.setFields(new HashMap<>(first.isEmpty() ? Collections.emptyMap() : first.get(0)));
			// The dynamic path processes doc itself in one pass, with the progress info from the
			// parameters.
			return new StaticProcessor(dataProcessing).process(doc, processParameters, processParameters.getExportProgressInfo());
		}
		LOGGER.debug("Processing static document.");
		// The static path hands IssuesProcessor the DocumentProcessor already built here, together
		// with the same model.
		return new IssuesProcessor(documentProcessor, dataProcessing).process(doc, processParameters,
				processParameters.getExportProgressInfo());
	}
}
