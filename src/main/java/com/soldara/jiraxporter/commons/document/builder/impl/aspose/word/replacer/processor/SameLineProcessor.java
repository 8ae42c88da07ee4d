/*
 * Evaluates a paragraph that holds operation statements by rebuilding it as a separate scratch
 * Document, running StaticProcessor on that document and writing the output back. Text between
 * operations and each operation match become separate paragraphs in source order. Each match is
 * replaced by its code in the original paragraph so the next search finds the following operation.
 * If the expression contains an images for-loop, the processed paragraphs are imported as new
 * nodes after the original, which is removed. Otherwise their combined text is written into the
 * paragraph's first Run. A same-line marker and the clause issues on the shared
 * DataProcessingModel are reset in finally.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.CompositeNode;
import com.aspose.words.Document;
import com.aspose.words.FindReplaceOptions;
import com.aspose.words.ImportFormatMode;
import com.aspose.words.Node;
import com.aspose.words.NodeImporter;
import com.aspose.words.NodeType;
import com.aspose.words.Paragraph;
import com.aspose.words.Run;
import com.aspose.words.Section;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.evaluator.ReplaceFirstOccouranceEvaluator;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.MappingHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.PatternModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SameLineProcessor implements IStatementProcessor {
    private static final Logger LOGGER = Logger.getLogger(SameLineProcessor.class);
    private DataProcessingModel dataProcessing;
    private PatternProcessor patternProcessor;
    private DocumentProcessor documentProcessor;

    public SameLineProcessor(DataProcessingModel dataProcessing, DocumentProcessor documentProcessor) {
        this.dataProcessing = dataProcessing;
        // This processor gets its own PatternProcessor rather than sharing ParagraphProcessor's.
        this.patternProcessor = new PatternProcessor(dataProcessing);
        this.documentProcessor = documentProcessor;
    }

    @Override
    public void process(ProcessingNodeModel pnm, ExportProgressInfo epi) {
        // Ensures removeSameLine in finally is only called once addSameLine has succeeded.
        boolean sameLineAdded = false;
        try {
            LOGGER.debug("Start processSameLine.");
            Document docTarget = new Document();
            StaticProcessor staticProcessor = new StaticProcessor(dataProcessing);
            int textLength = pnm.getNode().getText().length();
            // The text is kept before any replacement, because the node text is rewritten in the
            // loop and the images check below needs the original.
            String sameLineExpression = pnm.getNode().getText();
            Boolean sameLineImages = false;
            int refPosition = 0;
            Node refNode = null;

            dataProcessing.addSameLine();
            sameLineAdded = true;

            PatternModel patternModel = patternProcessor.getNextOperationMapping(pnm.getNode().getText());
            while (patternModel != null) {
                LOGGER.info("Processing same line expression.");
                // Copies the plain text before the match and then moves refPosition past it. For
                // example, a match at 2..6 in a 10-character text gives a paragraph of characters
                // 0-1, then the match paragraph, then refPosition 6. Characters 6-9 are added
                // after the loop.
                if (patternModel.getStart() >= refPosition) {
                    String text = MappingHelper.removeLineBreaks(pnm.getNode().getText().substring(refPosition, patternModel.getStart()));

                    refNode = documentProcessor.addParagraph(docTarget, refNode, text);
                    refPosition = patternModel.getEnd();
                }

                refNode = documentProcessor.addParagraph(docTarget, refNode, patternModel.getMatch());
                // Replacing the match with its code in the node text keeps getNextOperationMapping
                // from finding it again, which is what ends the loop.
                pnm.getNode().getRange().replace(Pattern.compile(MappingHelper.escapeMapping(patternModel.getMatch())), new ReplaceFirstOccouranceEvaluator(patternModel.getCode()), true);

                patternModel = patternProcessor.getNextOperationMapping(pnm.getNode().getText());
            }

            if (refPosition < textLength) {
                String text = MappingHelper.removeLineBreaks(pnm.getNode().getText().substring(refPosition, textLength));

                refNode = documentProcessor.addParagraph(docTarget, refNode, text);
            }

            LOGGER.info("Start processing document of same line expression.");
            // The processed document is returned by StaticProcessor and replaces the scratch one.
            docTarget = staticProcessor.process(docTarget, documentProcessor.getProcessParameters(), epi);

            StringBuilder resultText = new StringBuilder();

            LOGGER.info("Creating result of same line expression.");
            // Every child of the document is treated as a Section, and its body paragraphs' texts
            // are joined without line breaks.
            for (Object node : docTarget.getChildNodes()) {
                for (Node paragraph : ((Section) node).getBody()) {
                    resultText.append(MappingHelper.removeLineBreaks(paragraph.getText()));
                }
            }
            Paragraph slParagraph = (Paragraph) pnm.getNode();

            // Looks for "#{for images" or "#{for name = ImagesCount" with optional spaces, in the
            // text saved before the replacements.
            Matcher m = Pattern.compile("\\#\\{for\\s*(images|[a-zA-Z]+\\s*=\\s*ImagesCount)").matcher(sameLineExpression);
            if (m.find()) {
                sameLineImages = true;
            }
            if (sameLineImages) {
                CompositeNode slParagraphParent = slParagraph.getParentNode();
                NodeImporter importer = new NodeImporter(docTarget, slParagraph.getDocument(), ImportFormatMode.KEEP_SOURCE_FORMATTING);
                for (Section srcSection : docTarget.getSections()) {
                    for (Node srcNode : srcSection.getBody()) {
                        if (srcNode.getNodeType() == NodeType.PARAGRAPH) {
                            Paragraph para = (Paragraph) srcNode;
                            // Skips an empty paragraph that only ends a section, so no blank line
                            // is imported.
                            if (para.isEndOfSection() && !para.hasChildNodes())
                                continue;
                        }

                        Node newNode = importer.importNode(srcNode, true);
                        // Removes control characters, such as paragraph marks, from the imported
                        // node's text.
                        newNode.getRange().replace(Pattern.compile("\\p{Cntrl}"), "", new FindReplaceOptions());

                        slParagraphParent.insertAfter(newNode, slParagraph);
                        // Moving the anchor to the node just inserted keeps the imported nodes in
                        // source order.
                        slParagraph = (Paragraph) newNode;
                    }
                }

                // The original paragraph is removed only while it is still attached to a parent.
                if (null != pnm.getNode().getParentNode()) {
                    pnm.getNode().remove();
                }
            } else {
                Boolean deleteRun = false;
                // The first Run receives the whole trimmed result and keeps its formatting; every
                // later Run is removed. A paragraph with no Run receives no text.
                for (Object child : slParagraph.getChildNodes()) {
                    if (child instanceof Run) {
                        if (deleteRun) {
                            ((Run) child).remove();
                        } else {
                            ((Run) child).setText(resultText.toString().trim());
                            deleteRun = true;
                        }
                    }
                }
            }
            LOGGER.debug("End processSameLine.");
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        } finally {
            // Cleared on every exit, including after an error, so clause issues from this line do
            // not leak into the next processing.
            if (!dataProcessing.getClauseIssues().isEmpty())
                dataProcessing.getClauseIssues().clear();

            if (sameLineAdded)
                dataProcessing.removeSameLine();
        }
    }
}
