/*
 * Resolves every template statement inside one paragraph node by handing each one to the matching
 * statement processor. process first expands bracketed inline expressions by evaluating each one
 * in a detached Run, then calls processNode. processNode walks the mappings that PatternProcessor
 * finds and tests them in a fixed order: set, images, QR code, hyperlink, markup, JavaScript,
 * field. A mapping that fits none of these is deleted. When a statement's argument itself holds a
 * mapping, it is resolved first through getNodeProcessingValue, which recurses into processNode.
 * All sub-processors share the DataProcessingModel and the single PatternProcessor made in the
 * constructor, and break/continue flags go to the shared DocumentProcessor.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.Node;
import com.aspose.words.Paragraph;
import com.aspose.words.Run;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.MappingHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.StringHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.FieldModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ImageModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ImagesModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.JsModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.LinkModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.MarkupModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.SetModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.FunctionType;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.Statement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ParagraphProcessor implements IStatementProcessor {
    private static final Logger LOGGER = Logger.getLogger(ParagraphProcessor.class);
    private FieldProcessor fieldProcessor;
    private HyperLinkProcessor hyperLinkProcessor;
    private JavascriptProcessor javascriptProcessor;
    /**
     * This one instance is also handed to the image and QR code processors, so all three use the
     * same mapping detection.
     */
    private PatternProcessor patternProcessor;
    private QRCodeProcessor qrCodeProcessor;
    private DocumentProcessor docProcessor;
    private MarkupProcessor markupProcessor;
    private ImageProcessor imageProcessor;
    private SetProcessor setProcessor;

    /**
     * patternProcessor must be assigned before the image and QR processors are built, because
     * their constructors receive it.
     */
    public ParagraphProcessor(DocumentProcessor docProcessor, DataProcessingModel dataProcessing) {
        this.docProcessor = docProcessor;
        this.fieldProcessor = new FieldProcessor(dataProcessing);
        this.hyperLinkProcessor = new HyperLinkProcessor(dataProcessing);
        this.javascriptProcessor = new JavascriptProcessor();
        this.patternProcessor = new PatternProcessor(dataProcessing);
        this.imageProcessor = new ImageProcessor(docProcessor, dataProcessing, patternProcessor);
        this.qrCodeProcessor = new QRCodeProcessor(this.docProcessor, patternProcessor);
        this.markupProcessor = new MarkupProcessor(docProcessor, dataProcessing);
        this.setProcessor = new SetProcessor(this.docProcessor, dataProcessing);
    }

    @Override
    public void process(ProcessingNodeModel pnm, ExportProgressInfo epi) {
        LOGGER.debug("Start paragraph processing.");
        // Matches "[" then "%{", then any run of characters without '#', then "}" and "]". The
        // greedy class stretches to the last "}" that is followed by "]", and an expression
        // holding '#' never matches.
        Matcher jsMatcher = Pattern.compile("\\[(\\%\\{[^#]*})\\]").matcher(pnm.getNode().getText());
        // The matcher iterates the text read once above, so node changes made inside the loop do
        // not move its position.
        while (jsMatcher.find()) {
            // Builds the whole new paragraph text: the bracketed expression, brackets included, is
            // replaced by the value getNodeProcessingValue produces for it, and form feed, CR and
            // LF characters are removed.
            String result = pnm.getNode().getText()
                    .replace((jsMatcher.group().trim()),
                            getNodeProcessingValue(pnm.getNode(), jsMatcher.group().trim(), epi, pnm)
                    )
                    .replaceAll("\\f", "")
                    .replaceAll("\\r", "")
                    .replaceAll("\\n", "");
            try {
                // The entire current node text, trimmed, stripped of the same control characters
                // and escaped, is the search pattern, so the whole paragraph is swapped for the
                // rebuilt text. Failures are only logged, and the loop goes on to the next match.
                pnm.getNode().getRange().replace(Pattern.compile(
                        MappingHelper.escapeMapping(pnm.getNode().getText().trim()
                                .replaceAll("\\f", "")
                                .replaceAll("\\r", "")
                                .replaceAll("\\n", ""))),
                        result.trim());
            } catch (Exception ex) {
                LOGGER.error("Error replacing field value in Process Paragraph: " + ex);
            }
        }

        // Runs after the bracket pass so that any mappings produced or left over are still
        // handled.
        processNode(pnm, epi);
        LOGGER.debug("End paragraph processing.");
    }

    /**
     * Evaluates an expression in isolation. A new Run is created in the same document but never
     * inserted into the tree, given the expression as text and run through processNode as a Field
     * statement. Sub-processors rewrite the run's range, and its final text without line breaks is
     * the result. The nested model gets its own node, so image or markup branches in that pass
     * change that model and not the caller's pnm. Any exception yields an empty string.
     */
    public String getNodeProcessingValue(Node nodeProcessing, String expression, ExportProgressInfo epi, ProcessingNodeModel pnm) {
        LOGGER.debug("Start getNodeProcessingValue.");
        Run run = new Run(nodeProcessing.getDocument());
        try {
            run.setText(expression);
            processNode(new ProcessingNodeModel(Statement.Field, run, false, null, null, pnm.getSectionColumnsCount(), pnm.hasSectionBreak()), epi);
            LOGGER.debug("End getNodeProcessingValue.");
            return MappingHelper.removeLineBreaks(run.getRange().getText());
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return "";
    }

    public void processNode(ProcessingNodeModel pnm, ExportProgressInfo epi) {
        LOGGER.debug("Start processNode.");
        Node nodeProcessing = pnm.getNode();
        String processingText = nodeProcessing.getRange().getText();
        // Finds the first mapping in a local copy of the node text; this copy drives the loop,
        // while sub-processors change the node itself.
        String mapping = patternProcessor.getNextMapping(processingText, false);

        // Checked once, before any mapping is handled; if both markers are present only the break
        // flag is set.
        if (processingText.contains("#{break}")) {
            docProcessor.setIsToBreak(true);
        } else if (processingText.contains("#{continue}")) {
            docProcessor.setIsToContinue(true);
        }

        LOGGER.debug("MAPPING: " + mapping);

        while (mapping != null) {
            // Overwrites the first occurrence of the current mapping in the local copy with
            // StringHelper.getRandomCode, so the next getNextMapping call moves on to the
            // following mapping. Without this, the same mapping would be found again and the loop
            // would never end.
            processingText = processingText.replaceFirst(MappingHelper.escapeMapping(mapping), StringHelper.getRandomCode(mapping));

            // Each nextXMapping call returns null when the mapping is not of its kind, and the
            // first non-null result wins, so the order of these tests sets which interpretation
            // takes precedence.
            SetModel setModel = patternProcessor.nextSetMapping(mapping);
            if (setModel != null) {
                LOGGER.info("Processing 'Set'.");
                // Stored escaped because the processors compile the original expression as a regex
                // to find it in the node.
                setModel.setOriginalExpression(MappingHelper.escapeMapping(mapping));
                // A value that itself holds a mapping is resolved first, so the set statement
                // receives the evaluated text.
                if (patternProcessor.getNextMapping(setModel.getVariableValue().toString(), false) != null) {
                    setModel.setVariableValue(getNodeProcessingValue(nodeProcessing, setModel.getVariableValue().toString(), epi, pnm));
                }
                // Hyperlink, JavaScript, field and set statements get a fresh model around the
                // same node, so pnm keeps its statement and data for these kinds.
                setProcessor.process(new ProcessingNodeModel(Statement.Set, nodeProcessing, setModel, false, null, null, pnm.getSectionColumnsCount(), pnm.hasSectionBreak()), epi);
            } else {
                ImagesModel imageModel = patternProcessor.nextImageMapping(mapping, docProcessor.getForImagesSortBy());
                if (imageModel != null) {
                    LOGGER.info("Processing 'Images'.");
                    imageModel.setOriginalExpression(MappingHelper.escapeMapping(mapping));

                    // Images, QR code and markup statements overwrite the caller's pnm statement
                    // and data in place, because their processors attach children and removal work
                    // to pnm itself.
                    pnm.setStatement(Statement.Images);
                    pnm.setStatementData(imageModel);
                    imageProcessor.process(pnm, epi);
                } else {
                    ImageModel qrCodeModel = patternProcessor.nextQRCodeMapping(mapping);
                    if (qrCodeModel != null) {
                        LOGGER.info("Processing 'QR Code/Image'.");
                        qrCodeModel.setOriginalExpression(MappingHelper.escapeMapping(mapping));
                        if (patternProcessor.getNextMapping(qrCodeModel.getExpression(), false) != null) {
                            qrCodeModel.setExpression(getNodeProcessingValue(nodeProcessing, qrCodeModel.getExpression(), epi, pnm));
                        }

                        // A QR code is dispatched under Statement.Images as well; only the
                        // processor differs.
                        pnm.setStatement(Statement.Images);
                        pnm.setStatementData(qrCodeModel);
                        qrCodeProcessor.process(pnm, epi);
                    } else {
                        LinkModel linkModel = patternProcessor.nextHyperLinkMapping(mapping);
                        if (linkModel != null) {
                            LOGGER.info("Processing 'Hyperlink'.");
                            linkModel.setOriginalExpression(MappingHelper.escapeMapping(mapping));
                            if (patternProcessor.getNextMapping(linkModel.getExpression(), false) != null) {
                                linkModel.setExpression(getNodeProcessingValue(nodeProcessing, linkModel.getExpression(), epi, pnm));
                            }
                            hyperLinkProcessor.process(new ProcessingNodeModel(Statement.HyperLink, nodeProcessing, linkModel, false, null, null, pnm.getSectionColumnsCount(), pnm.hasSectionBreak()), epi);
                        } else {
                            MarkupModel markupModel = patternProcessor.nextMarkupMapping(mapping);
                            if (markupModel != null) {
                                LOGGER.info("Processing 'Html/Wiki'.");
                                markupModel.setOriginalExpression(MappingHelper.escapeMapping(mapping));
                                if (patternProcessor.getNextMapping(markupModel.getExpression(), false) != null) {
                                    markupModel.setExpression(getNodeProcessingValue(nodeProcessing, markupModel.getExpression(), epi, pnm));
                                }

                                pnm.setStatement(Statement.Markups);
                                pnm.setStatementData(markupModel);
                                markupProcessor.process(pnm, epi);
                            } else {
                                JsModel jsModel = patternProcessor.nextJavascriptMapping(mapping);
                                if (jsModel != null) {
                                    LOGGER.info("Processing 'Javascript'.");
                                    jsModel.setOriginalExpression(MappingHelper.escapeMapping(mapping));
                                    if (patternProcessor.getNextMapping(jsModel.getExpression(), false) != null) {
                                        jsModel.setExpression(getNodeProcessingValue(nodeProcessing, jsModel.getExpression(), epi, pnm));
                                    }

                                    javascriptProcessor.process(new ProcessingNodeModel(Statement.Javascript, nodeProcessing, jsModel, false, null, null, pnm.getSectionColumnsCount(), pnm.hasSectionBreak()), epi);
                                } else {
                                    FieldModel fieldModel = patternProcessor.nextFieldMapping(mapping);
                                    if (fieldModel != null) {
                                        LOGGER.info("Processing 'Field'.");
                                        fieldModel.setOriginalExpression(MappingHelper.escapeMapping(mapping));
                                        // Only JqlCount fields get an expression: the field name
                                        // is used, after resolving any nested mapping in it.
                                        if (fieldModel.getFunctionType() == FunctionType.JqlCount) {
                                            if (patternProcessor.getNextMapping(fieldModel.getFieldName(), false) != null) {
                                                fieldModel.setExpression(getNodeProcessingValue(nodeProcessing, fieldModel.getFieldName(), epi, pnm));
                                            } else {
                                                fieldModel.setExpression(fieldModel.getFieldName());
                                            }
                                        }
                                        fieldProcessor.process(new ProcessingNodeModel(Statement.Field, nodeProcessing, fieldModel, false, null, null, pnm.getSectionColumnsCount(), pnm.hasSectionBreak()), epi);
                                    } else {
                                        try {
                                            // A mapping that no processor claims is deleted from
                                            // the node text.
                                            pnm.getNode().getRange().replace(Pattern.compile(MappingHelper.escapeMapping(mapping)), "");
                                        } catch (Exception e) {
                                            LOGGER.error(e.getMessage());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            LOGGER.info("Getting next mapping.");
            // Searches the local copy again; the mapping just handled has already been replaced
            // there, so this finds the next one or null.
            mapping = patternProcessor.getNextMapping(processingText, false);
            LOGGER.debug("MAPPING: " + mapping);
        }
        LOGGER.debug("End processNode.");
    }

    /**
     * Splits a paragraph whose text holds line breaks into one new paragraph per line. It tries
     * separators in order, "\n\r", then "\r\n", then "\n", and uses the first whose split gives
     * more than one part. For example, "a\r\nb" has no "\n\r", so the "\r\n" split gives "a" and
     * "b". Each part becomes a paragraph with one Run, chained after lastNode, and the original
     * node is queued for removal. Because split drops trailing empty strings, "a\n" yields a
     * single part; nothing then changes and lastNode is returned as given.
     */
    public Node replaceNewLines(ProcessingNodeModel pnm, Node lastNode) {
        String result = pnm.getNode().getText();
        Node newLastNode = lastNode;
        if (result.contains("\n\r") || result.contains("\r\n") || result.contains("\n")) {
            String[] partsNR = result.split("\\n\\r");
            String[] partsRN = result.split("\\r\\n");
            String[] partsN = result.split("\\n");

            String[] parts = partsNR.length > 1 ? partsNR : partsRN.length > 1 ? partsRN : partsN.length > 1 ? partsN : null;

            if (parts != null) {
                for (int i = 0; i < parts.length; i++) {
                    // Removes leftovers such as the "\r" that remains when only "\n" was used to
                    // split.
                    String text = parts[i]
                            .replaceAll("\\f", "")
                            .replaceAll("\\n", "")
                            .replaceAll("\\r", "");

                    Run run = new Run(pnm.getNode().getDocument());
                    try {
                        run.setText(text);
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage());
                    }

                    Paragraph paragraph = new Paragraph(pnm.getNode().getDocument());
                    paragraph.appendChild(run);
                    // Inserting after the paragraph added just before keeps the lines in their
                    // original order.
                    docProcessor.addNodeAfterNoRef(newLastNode, paragraph);
                    newLastNode = paragraph;
                }
                docProcessor.addNodeAndChildrenToRemove(pnm);
            }
        }
        return newLastNode;
    }
}
