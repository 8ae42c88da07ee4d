/*
 * Turns a QR code or image statement into an ImageUrl child of the processing node and passes it
 * to the DocumentProcessor. process reads the ImageModel and lets the shared PatternProcessor
 * rewrite its expression with replaceIterator. The result, with the width, height and original
 * expression, goes into an ImageURLModel.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ImageModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ImageURLModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.Statement;

import org.apache.log4j.Logger;

public class QRCodeProcessor implements IStatementProcessor {
    private static final Logger LOGGER = Logger.getLogger(QRCodeProcessor.class);
    private DocumentProcessor docProcessor;
    private PatternProcessor patternProcessor;

    public QRCodeProcessor(DocumentProcessor docProcessor, PatternProcessor patternProcessor) {
        this.docProcessor = docProcessor;
        this.patternProcessor = patternProcessor;
    }

    @Override
    public void process(ProcessingNodeModel pnm, ExportProgressInfo epi) {
        LOGGER.debug("Start QR Code/Image processing.");
        ImageModel qrCodeModel = (ImageModel) pnm.getStatementData();
        // The child wraps the same node as the parent and copies its section column count and
        // section-break flag.
        pnm.addNewChild(new ProcessingNodeModel(Statement.ImageUrl, pnm.getNode(), new ImageURLModel(patternProcessor.replaceIterator(qrCodeModel.getExpression()), qrCodeModel.getWidth(), qrCodeModel.getHeight(), qrCodeModel.getOriginalExpression()), false, null, null, pnm.getSectionColumnsCount(), pnm.hasSectionBreak()));
        // The child is registered first, then the statement node is queued for removal, so the
        // image takes the statement's place.
        docProcessor.addNewProcessedChildren(pnm);
        docProcessor.addNodeAndChildrenToRemove(pnm);
        LOGGER.debug("End QR Code/Image processing.");
    }
}
