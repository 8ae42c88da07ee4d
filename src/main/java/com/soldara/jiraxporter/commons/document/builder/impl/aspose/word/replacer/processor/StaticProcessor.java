/*
 * Runs a two-stage pass over one document. DocumentPreProcessor builds the statement tree from the
 * document, and then DocumentProcessor walks that tree with the same model and parameters.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.Document;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;

import org.apache.log4j.Logger;

/**
 * Processes one document with the current fields of the data processing model: the document is
 * pre-processed into its statement tree and every item is processed in place.
 */
public class StaticProcessor implements IProcessor {

	private static final Logger LOGGER = Logger.getLogger(StaticProcessor.class);

	private DataProcessingModel dataProcessing;

	public StaticProcessor(DataProcessingModel dataProcessing) {
		this.dataProcessing = dataProcessing;
	}

	/**
	 * The model is read only when process runs, so a model set here applies to the next call.
	 */
	public void setDataProcessing(DataProcessingModel dataProcessing) {
		this.dataProcessing = dataProcessing;
	}

	/**
	 * @return the same document, processed
	 */
	@Override
	public Document process(Document doc, ProcessParameters procParams, ExportProgressInfo epi)
			throws XporterInterruptException {
		LOGGER.debug("Start static processing.");
		// Pre-processing must come first, because the processor works on its output. Both stages
		// change doc in place, so the returned reference is the input, and an interruption passes
		// straight up to the caller.
		new DocumentProcessor(dataProcessing, procParams)
				.process(new DocumentPreProcessor(dataProcessing, procParams, doc).process(doc), epi);
		LOGGER.debug("End static processing.");
		return doc;
	}
}
