/*
 * Contract for a whole-document processing step: it takes the document and export parameters,
 * returns the resulting document, and may stop with XporterInterruptException.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.Document;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;

public interface IProcessor {

	Document process(Document doc, ProcessParameters procParams,
			ExportProgressInfo epi) throws XporterInterruptException;
}
