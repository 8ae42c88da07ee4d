/*
 * Contract for handling one template statement held in a ProcessingNodeModel, implemented by the
 * field, hyperlink and image processors; it may throw XporterInterruptException.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;

public interface IStatementProcessor {

    void process(ProcessingNodeModel pnm, ExportProgressInfo epi) throws XporterInterruptException;
}
