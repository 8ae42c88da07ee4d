package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.CompositeNode;
import com.aspose.words.ControlChar;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.Node;
import com.aspose.words.Paragraph;
import com.aspose.words.Run;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.format.BulkExportBreakPagesOptions;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ForModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.IfModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Processor to deal with issues.
 * 
 */
public class IssuesProcessor implements IProcessor {

    /**
     * Logger.
     */
    private static final Logger LOGGER = Logger.getLogger(IssuesProcessor.class);

    /**
     * Document Processor.
     */
    private DocumentProcessor documentProcessor;

    /**
     * Data Processng Model.
     */
    private DataProcessingModel dataProcessing;

    /**
     * Default constructor.
     * 
     * @param documentProcessor Document processor.
     * @param dataProcessing Data processing.
     */
    public IssuesProcessor(final DocumentProcessor documentProcessor, final DataProcessingModel dataProcessing) {
        this.documentProcessor = documentProcessor;
        this.dataProcessing = dataProcessing;
    }

    /**
     * Method to proceed with static processing.
     * 
     * @param docTemplate Document Template.
     *            {@link Document}
     * @param processParameters Process Params.
     *            {@link ProcessParameters}
     * @return Processed document.
     * @throws XporterInterruptException .
     */
    @Override
    public Document process(final Document docTemplate, final ProcessParameters processParameters, final ExportProgressInfo epi)
            throws XporterInterruptException {
        try {
            LOGGER.debug("Start processing static document.");

            // final document
            Document docTarget = new Document();

            // initialize static processor
            StaticProcessor staticProcessor = new StaticProcessor(this.dataProcessing);

            boolean isFirstTime = true;
            boolean hasHeaderFooter = documentProcessor.documentHasHeaderFooter(docTemplate);
            String lastBreakValue = "";
            Document docProcessing;
            boolean hasPageBreak = false;
            Node actualLastNode, lastNode;

            // Get the number of total iterations to keep the progress
            // information and have the same progress information than issues processor
            int divider = 0;
            for (String key : this.dataProcessing.getData().keySet()) {
                divider += this.dataProcessing.getData().get(key).size();
            }

            ExportProgressInfo issuesContextEpi = epi.clone(divider);

            // Looking if this is an automated report and it does not have any data
            Boolean isAutomatedReport = false;
            if (this.dataProcessing.getData().isEmpty() || this.dataProcessing.getData().get(this.dataProcessing.getData().keySet().iterator().next()).isEmpty()) {
                isAutomatedReport = true;
            }

            if (isAutomatedReport) {
                Map<String, Object> fakeFields = new HashMap<String, Object>();
                // Check if it's necessary to insert page break
                if (lastBreakValue != "" && !lastBreakValue.equals(this.getBreakTypeValue(
                        processParameters.getBreakPageType(), fakeFields))) {
                    LOGGER.info("Insert page break.");
                    this.insertPageBreak(docTarget);
                    hasPageBreak = true;
                } else {
                    hasPageBreak = false;
                }

                LOGGER.info("Processing document.");
                docProcessing = (Document) docTemplate.deepClone(true);
                this.dataProcessing.setFields(fakeFields);
                staticProcessor.setDataProcessing(this.dataProcessing);
                docProcessing = staticProcessor.process(docProcessing, processParameters, issuesContextEpi);

                // Verify if the header have or will have issues and if a column is mapped in header
                if (hasHeaderFooter && !documentProcessor.existIssuesInHeaderFooter(docTemplate) && documentProcessor.existSomeMappingsInHeader(docTemplate)) {
                    LOGGER.info("Have Header and/or Footer and does not exists issues on Header or Footer.");
                    if (isFirstTime) {
                        LOGGER.info("Append document first time.");
                        docTarget = docProcessing;
                        isFirstTime = false;
                    } else {
                        LOGGER.info("Append document.");
                        docTarget.appendDocument(docProcessing, 1);
                    }
                } else {
                    LOGGER.info("Don't have Header and/or Footer.");
                    if (docProcessing.getText().length() > 0) {
                        if (isFirstTime) {
                            LOGGER.info("Insert document first time.");
                            docTarget = docProcessing;
                            isFirstTime = false;
                        } else {
                            LOGGER.info("Insert document.");

                            actualLastNode = docTarget.getLastSection().getBody().getLastChild();
                            String text = actualLastNode.getText();
                            boolean hasImagesInTheLastNode = false;
                            for (Object node : ((CompositeNode) actualLastNode).getChildNodes()) {
                                // 18 is the shape node type
                                if (((Node) node).getNodeType() == 18) {
                                    hasImagesInTheLastNode = true;
                                }
                            }
                            if (text.replace("\u000C", "").length() == 0 && !hasPageBreak && actualLastNode.getPreviousSibling() != null && !hasImagesInTheLastNode) {
                                lastNode = actualLastNode.getPreviousSibling();
                                actualLastNode.remove();
                            } else {
                                lastNode = actualLastNode;
                            }

                            documentProcessor.insertDocument(lastNode, docProcessing);
                        }
                    }
                }
                issuesContextEpi.updateProgress(this.dataProcessing.getComponentContainer().getExportProgressManager());
            } else {
                // Clones the document
                for (Map.Entry<String, List<Map<String, Object>>> entry :
                        this.dataProcessing.getData().entrySet()) {
                    for (Map<String, Object> mapping : entry.getValue()) {
                        // Check if it's necessary to insert page break
                        if (!isFirstTime && !lastBreakValue.equals(
                                this.getBreakTypeValue(processParameters.getBreakPageType(), mapping))) {
                            LOGGER.info("Insert page break.");
                            this.insertPageBreak(docTarget);
                            hasPageBreak = true;
                        } else {
                            hasPageBreak = false;
                        }

                        LOGGER.info("Processing document.");
                        docProcessing = (Document) docTemplate.deepClone(true);
                        this.dataProcessing.setFields(mapping);
                        staticProcessor.setDataProcessing(this.dataProcessing);
                        docProcessing = staticProcessor.process(docProcessing, processParameters, issuesContextEpi);

                        // Verify if the header have or will have issues and if a column is mapped in header
                        if (hasHeaderFooter && !documentProcessor.existIssuesInHeaderFooter(docTemplate) && documentProcessor.existSomeMappingsInHeader(docTemplate)) {
                            LOGGER.info("Have Header and/or Footer and does not exists issues on Header or Footer.");
                            if (isFirstTime) {
                                LOGGER.info("Append document first time.");
                                docTarget = docProcessing;
                                isFirstTime = false;
                            } else {
                                LOGGER.info("Append document.");
                                docTarget.appendDocument(docProcessing, 1);
                            }
                        } else {
                            LOGGER.info("Don't have Header and/or Footer.");

                            if (docProcessing.getText().length() > 0) {
                                if (isFirstTime) {
                                    LOGGER.info("Insert document first time.");
                                    docTarget = docProcessing;
                                    isFirstTime = false;
                                } else {
                                    LOGGER.info("Insert document.");

                                    actualLastNode = docTarget.getLastSection().getBody().getLastChild();
                                    String text = actualLastNode.getText();
                                    boolean hasImagesInTheLastNode = false;
                                    for (Object node : ((CompositeNode) actualLastNode).getChildNodes()) {
                                        // 18 is the shape node type
                                        if (((Node) node).getNodeType() == 18) {
                                            hasImagesInTheLastNode = true;
                                        }
                                    }
                                    if (text.replace("\u000C", "").length() == 0 && !hasPageBreak  && actualLastNode.getPreviousSibling() != null && !hasImagesInTheLastNode) {
                                        lastNode = actualLastNode.getPreviousSibling();
                                        actualLastNode.remove();
                                    } else {
                                        lastNode = actualLastNode;
                                    }

                                    documentProcessor.insertDocument(lastNode, docProcessing);
                                }
                            }
                        }
                        LOGGER.info("Getting break type by value.");
                        lastBreakValue = this.getBreakTypeValue(processParameters.getBreakPageType(), mapping);
                        issuesContextEpi.updateProgress(this.dataProcessing.getComponentContainer().getExportProgressManager());
                    }
                    issuesContextEpi.updateProgress(this.dataProcessing.getComponentContainer().getExportProgressManager());
                }
            }

            LOGGER.debug("End processing static document.");
            return docTarget;
        } catch (XporterInterruptException ex) {
            LOGGER.error(ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * 
     * Method to proceed with JQLIssue iterating.
     * 
     * @param docProcessor
     *            Document Processor.
     * @param pnm
     *            A ProcessingNodeModel.
     *            {@link ProcessingNodeModel}
     * @param pageBreakOption
     *            Page breaking option.
     * @throws XporterInterruptException .
     */
    public void process(final DocumentProcessor docProcessor, final ProcessingNodeModel pnm, final BulkExportBreakPagesOptions pageBreakOption, final ExportProgressInfo epi) throws XporterInterruptException {
        if (!pnm.isToIgnore()) {
            LOGGER.debug("Start processing dynamic document.");

            // init original fields
            Map<String, Object> fieldsAux = new HashMap<String, Object>(this.dataProcessing.getFields());

            String lastBreakValue = "";

            this.dataProcessing.addForIssues();

            Node lastNode = pnm.getNode();
            Boolean isFirst = true;

            // Get the number of total iterations to keep the progress
            // information and have the same progress information than bulk issues one
            int divider = this.dataProcessing.getData().values().size();

            ExportProgressInfo issuesContextEpi = epi.clone(divider);

            // Verify if the main node have nodes inside.
            if (null != pnm.getChildren().get(0).getNode() &&
                    !pnm.getChildren().get(0).getNode().getText().trim().equals("#{end}")) {
                if (pnm.getChildren().size() == 1 && null != pnm.getChildren().get(0).getChildren().get(0) && pnm.getChildren().get(0).getNode().getText().trim().equals(pnm.getNode().getText().trim())) {
                    documentProcessor.setLastNodeStrings(pnm.getChildren().get(0).getChildren().get(0).getNode().toString(), pnm.getChildren().get(0).getChildren().get(0).getNode().getText());
                } else {
                    documentProcessor.setLastNodeStrings(pnm.getChildren().get(0).getNode().toString(), pnm.getChildren().get(0).getNode().getText());
                }
            }
            int bulkIssueIndex = 0;
            groups:
            for (Map.Entry<String, List<Map<String, Object>>> entry :
                    this.dataProcessing.getData().entrySet()) {
                for (Map<String, Object> mapping : entry.getValue()) {
                    LOGGER.info("Sets fields values.");
                    mapping.put("BulkIssueIndex", bulkIssueIndex);
                    docProcessor.updateDataProcessing(mapping);
                    LOGGER.info("Processing children.");
                    ProcessingNodeModel pnmProcessing = pnm.deepClone();

                    docProcessor.processChildren(pnmProcessing, issuesContextEpi);

                    // Check if it's necessary to insert page break
                    if (!isFirst && !lastBreakValue.equals(this.getBreakTypeValue(pageBreakOption, mapping))) {
                        LOGGER.info("Insert page break.");
                        lastNode = this.insertPageBreakNode((Document) pnm.getNode().getDocument(), lastNode);
                    }
                    isFirst = false;

                    LOGGER.info("Add processed children to the main document.");
                    pnm.addNewChildren(pnmProcessing.getChildren());

                    LOGGER.info("Getting break type by value.");
                    lastBreakValue = this.getBreakTypeValue(pageBreakOption, mapping);
                    LOGGER.info("Add processed items.");
                    lastNode = docProcessor.addProcessedChildren(pnmProcessing, lastNode, true);

                    if (pnmProcessing.getStatementData() instanceof ForModel) {
                        if (!(((ForModel) pnmProcessing.getStatementData()).isFilter()) && !(((ForModel) pnmProcessing.getStatementData()).isClause())) {
                            ++bulkIssueIndex;
                        } else {
                            if (pnmProcessing.getChildren().get(0).getStatementData() instanceof IfModel) {
                                if (((IfModel) pnmProcessing.getChildren().get(0).getStatementData()).isValid()) {
                                    ++bulkIssueIndex;
                                }
                            }
                        }
                    }
                    if (docProcessor.getIsToBreak()) {
                        break groups;
                    } else if (docProcessor.isToContinue()) {
                        docProcessor.setIsToContinue(false);
                    }
                    issuesContextEpi.updateProgress(this.dataProcessing.getComponentContainer().getExportProgressManager());
                }
            }

            docProcessor.setIsToBreak(false);
            this.dataProcessing.removeForIssues();
            docProcessor.updateDataProcessing(fieldsAux);
            docProcessor.addNodeAndChildrenToRemove(pnm);
            docProcessor.removeNodes();
            LOGGER.debug("End processing dynamic document.");
        }
    }

    /**
     * Insert page break in document.
     * 
     * @param document
     *            Document.
     *            {@link Document}
     * @param lastNode
     *            Last Node.
     *            {@link Node}
     * @return node
     *            Node.
     *            {@link Node}
     */
    public Node insertPageBreakNode(final Document document, final Node lastNode) {
        LOGGER.debug("Start insertPageBreak.");
        Run r = new Run(document, ControlChar.PAGE_BREAK);
        Paragraph p = new Paragraph(document);
        p.appendChild(r);
        return documentProcessor.addNodeAfterNoRef(lastNode, p);
    }

    /**
     * Method to insert page breaking.
     *
     * @param document Document
     * {@link Document}
     */
    public void insertPageBreak(final Document document) {
        try {
            LOGGER.debug("Start insertPageBreak.");
            DocumentBuilder builder = new DocumentBuilder(document);
            builder.moveTo(document.getLastSection().getBody().getLastChild());
            // 1 is the page break type
            builder.insertBreak(1);
            LOGGER.debug("End insertPageBreak.");
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage());
        }
    }

    /**
     * Get break type value.
     * @param breakType
     *        Break Type.
     *        {@link BulkExportBreakPagesOptions}
     * @param fields
     *        Mapping File.
     * @return break type value.
     */
    private String getBreakTypeValue(final BulkExportBreakPagesOptions breakType, final Map<String, Object> fields) {
        LOGGER.debug("Start getBreakTypeValue.");
        switch (breakType) {
            case Components:
                LOGGER.debug("PageBreakType: Compoments.");
                return fields.get("Components").toString();
            case Issues:
                LOGGER.debug("PageBreakType: Issues.");
                return fields.get("Key").toString();
            case IssueTypes:
                LOGGER.debug("PageBreakType: IssueTypes.");
                return fields.get("IssueTypeName").toString();
            case Projects:
                LOGGER.debug("PageBreakType: Projects.");
                return fields.get("ProjectKey").toString();
            default:
                LOGGER.debug("PageBreakType: Default or Never.");
                return "";
        }
    }
}
