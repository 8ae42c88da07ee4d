package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.Cell;
import com.aspose.words.CompositeNode;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.HeaderFooter;
import com.aspose.words.ImportFormatMode;
import com.aspose.words.Node;
import com.aspose.words.NodeImporter;
import com.aspose.words.NodeType;
import com.aspose.words.Paragraph;
import com.aspose.words.Row;
import com.aspose.words.Run;
import com.aspose.words.Section;
import com.aspose.words.Shape;
import com.aspose.words.Table;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.MappingHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.PatternHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ChartModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ForModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ImageAttachModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ImageURLModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.AsposeWordUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.Statement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DocumentProcessor {
    private static final Logger LOGGER = Logger.getLogger(DocumentProcessor.class);
    
    /**
     * Created in the constructor and rebuilt by updateDataProcessing, so callers should fetch it
     * through the getter rather than keep a reference.
     */
    private IterationProcessor iteratorProcessor;
    private ConditionalProcessor conditionalProcessor;
    private ParagraphProcessor paragraphProcessor;
    /**
     * Nodes collected during processing and removed in one pass by removeNodes, so the tree stays
     * intact while the processors still walk it.
     */
    private List<Node> nodesToRemove;
    private DataProcessingModel dataProcessing;
    private IssuesProcessor issuesProcessor;
    private PatternProcessor patternProcessor;
    private ImageProcessor imageProcessor;
    private MarkupProcessor markupProcessor;
    private ChartProcessor chartProcessor;
    /**
     * Insertion cursor. addNodeAfter and importNodeAfter set it to the node just placed, and
     * importChartAfterNoRef sets it to the new chart's parent; the NoRef variants leave it
     * untouched.
     */
    private Node refNode;
    /**
     * Holds at most one entry, because addStackFor pushes only when the stack is empty.
     */
    private Deque<ProcessingNodeModel> forStack;
    private ProcessParameters processParameters;
    private SameLineProcessor sameLineProcessor;

    /**
     * Read by processChildren; once either flag is true, the remaining children of the current
     * item are dropped. Other processors set and clear these flags through the setters.
     */
    private Boolean isToBreak = false;
    private Boolean isToContinue = false;
    /**
     * Text keyed by node name, written and removed only through the accessors below.
     */
    private Map<String, String> lastNodeStrings = new HashMap<>();
    private String forImagesSortBy = null;

    /**
     * Leaves every processor null; existSomeMappingsInHeader creates its own PatternProcessor when
     * it is missing.
     */
    public DocumentProcessor() {
    }
    
    /**
     * Order matters here: patternProcessor must exist before imageProcessor and paragraphProcessor
     * before conditionalProcessor, since each is passed to the later one's constructor. All
     * processors share the same DataProcessingModel instance.
     */
    public DocumentProcessor(DataProcessingModel dataProcessing, ProcessParameters processParameters) {
        this.dataProcessing = dataProcessing;
        this.paragraphProcessor = new ParagraphProcessor(this, dataProcessing);
        this.iteratorProcessor = new IterationProcessor(this, dataProcessing);
        this.nodesToRemove = new ArrayList<>();
        this.issuesProcessor = new IssuesProcessor(this, dataProcessing);
        this.patternProcessor = new PatternProcessor(dataProcessing);
        this.imageProcessor = new ImageProcessor(this, dataProcessing, patternProcessor);
        this.forStack = new ArrayDeque<>();
        this.conditionalProcessor = new ConditionalProcessor(this, dataProcessing, paragraphProcessor);
        this.markupProcessor = new MarkupProcessor(this, dataProcessing);
        this.processParameters = processParameters;
        this.sameLineProcessor = new SameLineProcessor(dataProcessing, this);
        this.chartProcessor = new ChartProcessor(this, dataProcessing);
    }

    /**
     * Failures in one top-level item are logged and do not stop the others; removeNodes runs after
     * the loop in every case.
     */
    public void process(List<ProcessingNodeModel> processingItems, ExportProgressInfo epi) throws XporterInterruptException {
        LOGGER.debug("Start processing document.");

        // Counts ForIssues items so progress is split into one share per issue loop; with 5 items
        // of which 2 are ForIssues, divider is 2 and progress is updated twice.
        int divider = 0;
        // Calculate the proportion of progress occupied by the processing stage
        for (ProcessingNodeModel pnm : processingItems) {
            if( Statement.ForIssues.equals( pnm.getStatement() ) ) {
                divider++;
            }
        }
        ExportProgressInfo contextEpi = epi.clone(divider);
        for(ProcessingNodeModel pnm : processingItems) {
            try {
                processItem(pnm, contextEpi);
                // Progress advances only after ForIssues items, which matches how the divider was
                // counted.
                if( Statement.ForIssues.equals( pnm.getStatement() ) ) {
                    contextEpi.updateProgress(dataProcessing.getComponentContainer().getExportProgressManager());
                }
            } catch (Exception e) {
                LOGGER.error("Error processing pnm item", e);
            }
        }  
        this.removeNodes();
        LOGGER.debug("End processing document.");
    }

    public void removeNodes(){
        LOGGER.debug("Start removing nodes.");

        // Nodes with no parent are skipped; they are typically ones already detached, for example
        // along with an ancestor removed earlier in this loop.
        for (Node node : nodesToRemove){
            if (node.getParentNode() != null) {
                // A plain shape, neither OLE nor chart, is removed together with its parent
                // paragraph and the node following that paragraph, if any, and only when the
                // paragraph itself has a parent. Chart and OLE shapes and all other nodes are
                // removed on their own.
                if(node.getNodeType() == NodeType.SHAPE && ((Shape)node).getOleFormat() == null && !((Shape)node).hasChart()){
                    if(node.getParentNode().getParentNode() != null){ //if shape we need to remove the paragraph
                        if(node.getParentNode().getNextSibling() != null){
                            node.getParentNode().getNextSibling().remove();
                        }
                        node.getParentNode().remove();
                    }
                } else {
                    node.remove();
                }
            }
        }
        
        LOGGER.debug("End removing nodes.");
    }
    
    /**
     * Replaces the data fields and rebuilds the iteration, conditional and paragraph processors.
     * The other processors keep working on the same DataProcessingModel object, which now holds
     * the new fields.
     */
    public void updateDataProcessing(Map<String, Object> fields) {
        LOGGER.debug("Start updateDataProcessing.");

        dataProcessing.setFields(fields);
        iteratorProcessor = new IterationProcessor(this, dataProcessing);
        conditionalProcessor = new ConditionalProcessor(this, dataProcessing, paragraphProcessor);
        paragraphProcessor = new ParagraphProcessor(this, dataProcessing);
        
        LOGGER.debug("End updateDataProcessing.");
    }
    
    /**
     * Delegates to the current paragraph processor, so after updateDataProcessing it uses the
     * rebuilt one.
     */
    public String getNodeProcessingValue(Node nodeProcessing, String expression, ExportProgressInfo epi, ProcessingNodeModel pnm){
        return paragraphProcessor.getNodeProcessingValue(nodeProcessing, expression, epi, pnm);
    }
        
    /**
     * Dispatches one item by statement type and always returns the same pnm. Exceptions are
     * logged, not rethrown, so a caller loop goes on to the next sibling.
     */
    public ProcessingNodeModel processItem(ProcessingNodeModel pnm, ExportProgressInfo epi) {
        try {
            LOGGER.debug("Start processItem.");

            if(pnm.getStatement() != Statement.Paragraph) LOGGER.debug("<" + pnm.getStatement().toString().toUpperCase() + ">");

            switch(pnm.getStatement()) {
                case Table:
                    LOGGER.info("Processing Table.");
                    // addTable and removeTable bracket the children so nested processors can tell
                    // they are inside a table. If processChildren throws, the exception is caught
                    // below and removeTable is not reached.
                    dataProcessing.addTable();
                    // If table is inside a loop or an conditional statement, we need to create new children, as some pnm children can be unnecessary
                    if(dataProcessing.isInFor() || dataProcessing.isInForIssues() || dataProcessing.isInIf()){
                        this.createNewChildrenStructure(pnm);
                    }
                        
                    // Table and Shape rebuild their children first only inside For, ForIssues or
                    // If, since the children list may then hold entries that no longer apply.
                    processChildren(pnm, epi);
                    dataProcessing.removeTable();
                    break;
                case Row:
                case Cell:
                    LOGGER.info("Processing Row/Cell.");
                    processChildren(pnm, epi);
                    break;
                case Shape:
                    LOGGER.info("Processing Shape.");
                    // If shape is inside a loop or an conditional statement, we need to create new children, as some pnm children can be unnecessary
                    if(dataProcessing.isInFor() || dataProcessing.isInForIssues() || dataProcessing.isInIf()){
                        this.createNewChildrenStructure(pnm);
                    }
                        
                    processChildren(pnm, epi);
                    break;
                case Chart:
                    LOGGER.info("Processing Chart.");
                    this.chartProcessor.process(pnm, epi);
                    break;
                case ForIssues:
                    LOGGER.info("Processing For Issues.");
                    issuesProcessor.process(this, pnm, this.getProcessParameters().getBreakPageType(), epi);
                    break;
                case For:
                    LOGGER.info("Processing For.");
                    iteratorProcessor.process(pnm, epi);
                    break;
                case If:
                case IfForFilter:
                    LOGGER.info("Processing If/IfForFilter.");
                    conditionalProcessor.process(pnm, epi);
                    break;
                case Paragraph:
                    LOGGER.info("Processing Paragraph.");
                    // The paragraph processor handles the paragraph's own text first, then any
                    // nested items are processed in order.
                    paragraphProcessor.process(pnm, epi);
                    processChildren(pnm, epi);
                    break;
                case SameLineExpression:
                    LOGGER.info("Processing SameLineExpression.");
                    sameLineProcessor.process(pnm, epi);
                    break;
                case End:
                    LOGGER.info("Remove 'end' node.");
                    // An end marker produces no output; its node and all descendant nodes are
                    // queued for removal at the end of process.
                    addNodeAndChildrenToRemove(pnm);
                    break;
                default:
                    break;
            }

            if(pnm.getStatement() != Statement.Paragraph) LOGGER.debug("</" + pnm.getStatement().toString().toUpperCase() + ">");
            
            LOGGER.debug("End processItem.");
        } catch (Exception ex) {
            LOGGER.error("Error processing pnm item", ex);
        }
        return pnm;
    }
                    
    /**
     * Logs the tree as pseudo-tags at debug level and changes nothing in the document. Paragraph
     * and unhandled statements log their node text instead of recursing.
     */
    public void writeItem(ProcessingNodeModel pnm) {
        try {
            LOGGER.debug("Start writeItem.");
            
            switch(pnm.getStatement()) {
                case Table:
                    LOGGER.debug("<TABLE>");
                    writeChildren(pnm);
                    LOGGER.debug("</TABLE>");
                    break;
                case Row:
                    LOGGER.debug("<ROW>");
                    writeChildren(pnm);
                    LOGGER.debug("</ROW>");
                    break;
                case Cell:
                    LOGGER.debug("<CELL>");
                    writeChildren(pnm);
                    LOGGER.debug("</CELL>");
                    break;
                case Shape:
                    LOGGER.debug("<SHAPE>");
                    writeChildren(pnm);
                    LOGGER.debug("</SHAPE>");
                    break;
                case Chart:
                    LOGGER.debug("<CHART>");
                    writeChildren(pnm);
                    LOGGER.debug("</CHART>");
                    break;
                case ForIssues:
                    LOGGER.debug("<FOR_ISSUES>");
                    writeChildren(pnm);
                    LOGGER.debug("</FOR_ISSUES>");
                    break;
                case For:
                    LOGGER.debug("<FOR>");
                    writeChildren(pnm);
                    LOGGER.debug("</FOR>");
                    break;
                case If:
                case IfForFilter:
                    LOGGER.debug("<IF>");
                    writeChildren(pnm);
                    LOGGER.debug("</IF>");
                    break;
                case Paragraph:
                    LOGGER.debug("<PARAGRAPH>");
                    LOGGER.debug(pnm.getNode().getText());
                    LOGGER.debug("</PARAGRAPH>");
                    break;
                case SameLineExpression:
                    LOGGER.debug("<SAMELINEEXPRESSION>");
                    writeChildren(pnm);
                    LOGGER.debug("</SAMELINEEXPRESSION>");
                    break;
                case Set:
                    LOGGER.debug("<SET/>");
                    break;
                default:
                    LOGGER.debug("DEFAULT");
                    LOGGER.debug(pnm.getNode().getText());
                    break;
            }
            LOGGER.debug("End writeItem.");
        } catch (Exception ex) {
            LOGGER.error("Error writing pnm item", ex);
        }
    }
    
    /**
     * The size is read again on each pass because processItem may change the list.
     */
    public void processChildren(ProcessingNodeModel pnm, ExportProgressInfo epi) throws XporterInterruptException {
        LOGGER.debug("Start processChildren.");

        for (int i = 0; i < pnm.getChildren().size(); i++){
            // On break or continue the children from index i onward are cleared from the list
            // itself, so later passes such as addProcessedChildren will not see them either. For 5
            // children with the flag set before index 2, only children 0 and 1 remain.
            if(isToBreak || isToContinue){
                pnm.getChildren().subList(i, pnm.getChildren().size()).clear();
                break;
            }
            // Runs before each child is processed so a nested For sees the parent's alternative
            // variable in its expressions.
            this.setJQLIssuesAltVar(pnm, i);
            processItem(pnm.getChildren().get(i), epi);
        }
        
        LOGGER.debug("End processChildren.");
    }
    
    /**
     * When both parent and child carry ForModel data, rewrites the child's clause and expression
     * to refer to the parent's alternative variable. The child's own alternative variable is reset
     * to null first, so the inner condition depends only on the parent having one and on the child
     * having a clause or expression.
     */
    private void setJQLIssuesAltVar(ProcessingNodeModel pnm, int i) {
        if(null != pnm.getStatementData() && null != pnm.getChildren().get(i).getStatementData() && pnm.getStatementData() instanceof ForModel && pnm.getChildren().get(i).getStatementData() instanceof ForModel){
            ForModel parentFor = (ForModel) pnm.getStatementData();
            ForModel childrenFor = (ForModel) pnm.getChildren().get(i).getStatementData();
            childrenFor.setAlternativeVariable(null);
            if(null != parentFor.getAlternativeVariable() && null == childrenFor.getAlternativeVariable() && (null != childrenFor.getClauseExpression() || null != childrenFor.getExpression())){    
                if(null != childrenFor.getClauseExpression()){
                    // An indexed reference is tried first. With parent variable issue and
                    // alternative other, the clause text [issue_3] becomes [other]; only the first
                    // match is replaced.
                    Matcher m = Pattern.compile("\\[(" + parentFor.getVariableName() + ")(_\\d+)\\]").matcher(childrenFor.getClauseExpression());
                    if(m.find()){
                        childrenFor.setClauseExpression(childrenFor.getClauseExpression().replace(m.group(), "[" + parentFor.getAlternativeVariable() + "]"));
                    } else {
                        // If no indexed reference exists, every plain [issue] in the clause
                        // becomes [other].
                        childrenFor.setClauseExpression(childrenFor.getClauseExpression().replaceAll("\\[" + parentFor.getVariableName() + "\\]", "[" + parentFor.getAlternativeVariable() +"]"));
                    }
                }
                // The expression is always rewritten with the plain form only, independently of
                // the clause.
                childrenFor.setExpression(childrenFor.getExpression().replaceAll("\\[" + parentFor.getVariableName() + "\\]", "[" + parentFor.getAlternativeVariable() +"]"));
            }
        }
    }
    
    /**
     * Reattaches suffix text that was split into its own node back onto the node before it, then
     * does the same for the suffix of the end marker. It recurses into new children that have
     * their own children.
     */
    public void mergeNodes(ProcessingNodeModel pnm) throws XporterInterruptException {
        LOGGER.debug("Start processChildren.");

        Boolean toRemove = false;
        // Trimmed text of this node with carriage returns and form feeds removed; it is compared
        // against sibling text below.
        String nodeText = pnm.getNode().getText().trim().replaceAll("\r", "").replaceAll("\f", "");
        ProcessingNodeModel endNode = null;

        // The last child whose text contains an end marker wins, because the loop keeps going
        // after a match. endNode stays null if no child has one.
        for(int i = 0; i < pnm.getChildren().size(); i++){
            if(pnm.getChildren().get(i).getNode().getText().contains("#{end}") || pnm.getChildren().get(i).getNode().getText().contains("&{end}")){
                endNode = pnm.getChildren().get(i);
            }
        }
        
        // toRemove is reset for each new child, so a node is removed only if one of the merges
        // below succeeded for that node.
        for(int i = 0; i < pnm.getNewChildren().size(); i++){
            toRemove = false;
            try {
                if (pnm.getNewChildren().get(i).hasChildren()){
                    mergeNodes(pnm.getNewChildren().get(i));
                } else {
                    // Comparisons trim and strip carriage returns on both sides, so a node holding
                    // "!\r" matches a suffix of "!".
                    if(pnm.getNewChildren().get(i).getNode().getText().trim().replaceAll("\r", "").equals(pnm.getSuffix().trim().replaceAll("\r", ""))){   // If the text is the same as the suffix, we need to join it to the old suffix

                        // If the previous sibling is a copy of this node's own text, the suffix
                        // goes onto the sibling before that one instead.
                        if(pnm.getNewChildren().get(i).getNode().getPreviousSibling().getText().trim().replaceAll("\r", "").equals(nodeText)){
                            // The whole text of the target node is replaced with its trimmed text
                            // followed by the suffix; a sibling holding "Name: " with suffix "!"
                            // becomes "Name:!".
                            pnm.getNewChildren().get(i).getNode().getPreviousSibling().getPreviousSibling().getRange().replace(Pattern.compile(MappingHelper.escapeMapping(pnm.getNewChildren().get(i).getNode().getPreviousSibling().getPreviousSibling().getText().replaceAll("\r", ""))), pnm.getNewChildren().get(i).getNode().getPreviousSibling().getPreviousSibling().getText().trim().replaceAll("\r", "")+ pnm.getSuffix().trim().replaceAll("\r", ""));
                            toRemove = true;
                        } else if((null != pnm.getSuffix() && pnm.getSuffix().trim().replaceAll("\r", "").equals(pnm.getNewChildren().get(i).getNode().getPreviousSibling().getText().trim().replaceAll("\r", ""))) || (null != endNode.getPrefix() && endNode.getPrefix().trim().replaceAll("\r", "").equals(pnm.getNewChildren().get(i).getNode().getPreviousSibling().getText().trim().replaceAll("\r", "")))){
                            pnm.getNewChildren().get(i).getNode().getPreviousSibling().getRange().replace(Pattern.compile(MappingHelper.escapeMapping(pnm.getNewChildren().get(i).getNode().getPreviousSibling().getText().replaceAll("\r", ""))), pnm.getNewChildren().get(i).getNode().getPreviousSibling().getText().trim().replaceAll("\r", "") + pnm.getSuffix().trim().replaceAll("\r", ""));
                            toRemove = true;
                        }
                        
                        // The prefix is cut at its first "${", so a prefix of "Total ${x}" is
                        // searched for as "Total" inside the previous sibling's text.
                        if(pnm.getNewChildren().get(i).getNode().getPreviousSibling().getText().trim().replaceAll("\r", "").contains(pnm.getPrefix().trim().replaceAll("\r", "").replaceAll("\\$\\{(.*)", ""))){
                            pnm.getNewChildren().get(i).getNode().getPreviousSibling().getRange().replace(Pattern.compile(MappingHelper.escapeMapping(pnm.getNewChildren().get(i).getNode().getPreviousSibling().getText().replaceAll("\r", ""))), pnm.getNewChildren().get(i).getNode().getPreviousSibling().getText().trim().replaceAll("\r", "") + pnm.getSuffix().trim().replaceAll("\r", ""));
                            toRemove = true;
                        }

                        // The suffix node is removed only when it is not the last node of its
                        // parent.
                        if(null != pnm.getNewChildren().get(i).getNode().getNextSibling() && toRemove){
                            pnm.getNewChildren().get(i).getNode().remove();
                        }
                    }
                } 
            } catch (Exception e){
                // Any failure in the merge for this child is logged, and the node is still removed
                // if a merge had already marked it.
                LOGGER.error("Error merging: " + e);
                if(null != pnm.getNewChildren().get(i).getNode().getNextSibling() && toRemove){
                    pnm.getNewChildren().get(i).getNode().remove();
                }
            }
        }

        // Second pass over the original children: when a child's previous sibling equals the end
        // marker's prefix, the end suffix is appended to it, and a following node equal to that
        // suffix is then removed.
        for (int i = 0; i < pnm.getChildren().size(); i++){
            Boolean replacedEnd = false;
            try {
                if(pnm.getChildren().get(i).getNode().getPreviousSibling().getText().trim().replaceAll("\r", "").equals(endNode.getPrefix().trim().replaceAll("\r", ""))){
                    pnm.getChildren().get(i).getNode().getPreviousSibling().getRange().replace(Pattern.compile(MappingHelper.escapeMapping(pnm.getChildren().get(i).getNode().getPreviousSibling().getText().replaceAll("\r", ""))), pnm.getChildren().get(i).getNode().getPreviousSibling().getText().trim().replaceAll("\r", "") + endNode.getSuffix().trim().replaceAll("\r", ""));
                    replacedEnd = true;
                }
                // The next sibling is removed only after the append succeeded for this child, so a
                // matching suffix node on its own is kept.
                if(pnm.getChildren().get(i).getNode().getNextSibling().getText().trim().replaceAll("\r", "").equals(endNode.getSuffix().trim().replaceAll("\r", "")) && replacedEnd){
                    pnm.getChildren().get(i).getNode().getNextSibling().remove();
                }
            } catch (Exception e){
                // Failures here, including a missing sibling or end marker, are logged per child
                // and the loop continues.
                LOGGER.error("Error merging the suffix to the prefix of the End tag: " + e);
            }
        }
        
        LOGGER.debug("End joinNodes.");
    }
    
    /**
     * Recurses through writeItem for each original child; new children are not written.
     */
    public void writeChildren(ProcessingNodeModel pnm) {
        LOGGER.debug("Start writeChildren.");
        for (ProcessingNodeModel pNode : pnm.getChildren()){
            writeItem(pNode);
        }
        LOGGER.debug("End writeChildren.");
    }
    
    /**
     * Queues only this node; its child models stay in place unless queued separately.
     */
    public void addOnlyNodeToRemove(ProcessingNodeModel pnm) {
        LOGGER.debug("Start addNodeToRemove.");
        nodesToRemove.add(pnm.getNode());
        LOGGER.debug("End addNodeToRemove.");
    }
    
    /**
     * Descendants are queued before the node itself; removeNodes then skips any whose parent is
     * already gone.
     */
    public void addNodeAndChildrenToRemove(ProcessingNodeModel pnm) {
        LOGGER.debug("Start addNodeToRemove.");
        removeChildren(pnm.getChildren());
        nodesToRemove.add(pnm.getNode());
        LOGGER.debug("End addNodeToRemove.");
    }
    
    /**
     * Depth-first: each child node is queued before its own descendants.
     */
    public void removeChildren(List<ProcessingNodeModel> children) {
        LOGGER.debug("Start removeChildren.");
        
        for (ProcessingNodeModel pNode : children){
            nodesToRemove.add(pNode.getNode());
            removeChildren(pNode.getChildren());
        }
        
        LOGGER.debug("End removeChildren.");
    }
    
    /**
     * Unlike removeChildren, this empties text immediately. Paragraph items are treated as runs
     * and set to an empty string; a cast failure on any other node type is logged, and the walk
     * still descends into that item's children.
     */
    public void deleteChildren(List<ProcessingNodeModel> children) {
        LOGGER.debug("Start deleteChildren.");

        for (ProcessingNodeModel pNode : children){
            if(pNode.getStatement() == Statement.Paragraph){
                try{
                    ((Run)pNode.getNode()).setText("");
                }catch(Exception e){
                    LOGGER.error("Error deleting pnm child", e);
                }
            }
            deleteChildren(pNode.getChildren());
        }
        
        LOGGER.debug("End deleteChildren.");
    }

    /**
     * A cell parent always receives the node at its end regardless of insertAfterNode; other
     * parents place it right after insertAfterNode.
     */
    public void addNodeAfter(Node insertAfterNode, Node nodeToAdd) {
        LOGGER.debug("Start addNodeAfter.");
        
        CompositeNode parent = insertAfterNode.getParentNode();
        
        if(parent != null){
            try{
                if(parent.getNodeType() == NodeType.CELL) {
                    parent.appendChild(nodeToAdd);
                } else {
                    parent.insertAfter(nodeToAdd, insertAfterNode);                
                }    
            } catch(Exception e){
                try {
                    parent.insertAfter(nodeToAdd.deepClone(true), insertAfterNode);   
                } catch(Exception e1){
                    LOGGER.error("Error adding node after", e1);
                    LOGGER.error("caused by ", e);
                }
            }
        }
        
        // refNode becomes nodeToAdd in every case, including when parent is null or the deep copy
        // was the node inserted, so the next addNodeAfter anchors on it.
        refNode = nodeToAdd;
        LOGGER.debug("End addNodeAfter.");
    }
    
    /**
     * Returns the node to use as the next anchor: the inserted node, or insertAfterNode itself
     * when it is a Shape or has no parent. refNode is never changed.
     */
    public Node addNodeAfterNoRef(Node insertAfterNode, Node nodeToAdd) {
        Node reference = insertAfterNode;
        if(insertAfterNode instanceof Shape){
            return reference;
        }
        
        LOGGER.debug("Start addNodeAfterNoRef.");

        CompositeNode parent = insertAfterNode.getParentNode();
        
        if(parent != null){
            parent.insertAfter(nodeToAdd, insertAfterNode);   
            return nodeToAdd;
        }
        
        LOGGER.debug("End addNodeAfterNoRef.");
        return reference;
    }

    /**
     * Wraps the shape in a new paragraph that the builder creates at insertAfterNode's position.
     * The document cast requires a Document owner; on any failure the original anchor is returned
     * so the caller's chain of anchors goes on.
     */
    public Node addShapeNodeAfterNoRef(Node insertAfterNode, Node nodeToAdd) {
        LOGGER.debug("Start addShapeNodeAfterNoRef.");

        try{
            DocumentBuilder builder = new DocumentBuilder((Document)insertAfterNode.getDocument());
            
            builder.moveTo(insertAfterNode);
            Paragraph paragraph = builder.insertParagraph();
            paragraph.appendChild(nodeToAdd);
            
            LOGGER.debug("End addShapeNodeAfterNoRef.");
            return nodeToAdd;
        } catch(Exception ex){
            LOGGER.error("Error adding shape node after no reference", ex);
        }
        
        LOGGER.debug("End addShapeNodeAfterNoRef.");
        return insertAfterNode;
    }

    /**
     * Copies nodeToAdd into the target document with its source formatting kept, places the copy
     * after insertAfterNode and moves refNode to the copy. A missing parent makes insertAfter
     * fail, which is caught and logged.
     */
    public void importNodeAfter(Node insertAfterNode, Node nodeToAdd) {
        try{
            LOGGER.debug("Start importNodeAfter.");
            CompositeNode dstStory = insertAfterNode.getParentNode();
            NodeImporter importer = new NodeImporter(nodeToAdd.getDocument(), insertAfterNode.getDocument(), ImportFormatMode.KEEP_SOURCE_FORMATTING);
            
            Node newNode = importer.importNode(nodeToAdd, true);
            dstStory.insertAfter(newNode, insertAfterNode);
            
            refNode = newNode;
            LOGGER.debug("End importNodeAfter.");
        } catch(Exception ex) {
            LOGGER.error("Error importing node after",ex);
        }
    }

    // Imports the chart node, first removing existing chart and OLE shapes from the target node
    public void importChartAfterNoRef(Node insertAfterNode, Node nodeToAdd) {
        try{
            LOGGER.debug("Start importNodeAfterNoRef.");

            NodeImporter importer = new NodeImporter(nodeToAdd.getDocument(), insertAfterNode.getDocument(), ImportFormatMode.KEEP_SOURCE_FORMATTING);
            Node newNode = importer.importNode(nodeToAdd, true);
            DocumentBuilder builder = new DocumentBuilder((Document)insertAfterNode.getDocument());
            
            builder.moveTo(insertAfterNode);
            for(Object shapeNode : ((CompositeNode)insertAfterNode).getChildNodes(NodeType.SHAPE, true)){
                if(null != ((Shape)shapeNode).getOleFormat() || ((Shape)shapeNode).hasChart()){
                    ((Node)shapeNode).remove();
                }
            }
            builder.insertNode(newNode);

            // The parent of the inserted chart becomes refNode, which addProcessedChildrenNodes
            // then reads as its next anchor.
            refNode = newNode.getParentNode();
            LOGGER.debug("End importNodeAfterNoRef.");
        } catch(Exception ex){
            LOGGER.error("Error importing chart after no reference", ex);
        }
    }

    /**
     * Prefers new children when present. Table and Paragraph items without new children are placed
     * after refNode, and addNodeAfter moves refNode on each time, so with refNode R and paragraphs
     * P1, P2 the result reads R, P1, P2. Every other item is descended into.
     */
    public void addChildrenNodes(ProcessingNodeModel pnm) {
        LOGGER.debug("Start addChildrenNodes.");

        List<ProcessingNodeModel> children = pnm.hasNewChildren() ? pnm.getNewChildren() : pnm.getChildren();
        
        for (ProcessingNodeModel pNode : children){
            if((pNode.getStatement() == Statement.Table || pNode.getStatement() == Statement.Paragraph) && !pNode.hasNewChildren()){
                try{
                    addNodeAfter(refNode, pNode.getNode());
                } catch (Exception e) {
                    LOGGER.error("Error adding child node after", e);
                }
            } else {
                addChildrenNodes(pNode);
            } 
        }  
        LOGGER.debug("End addChildrenNodes.");
    }
    
    /**
     * Same walk as addChildrenNodes but imports copies through importNodeAfter, and a Table or
     * Paragraph is imported whole even if it has new children.
     */
    public void importChildrenNodes(ProcessingNodeModel pnm) {
        LOGGER.debug("Start importChildrenNodes.");
        List<ProcessingNodeModel> children = pnm.hasNewChildren() ? pnm.getNewChildren() : pnm.getChildren();

        for (ProcessingNodeModel pNode : children){
            if(pNode.getStatement() == Statement.Table || pNode.getStatement() == Statement.Paragraph){
                importNodeAfter(refNode, pNode.getNode());
            } else {
                importChildrenNodes(pNode);
            } 
        } 
        
        LOGGER.debug("End importChildrenNodes.");
    }
    
    /**
     * True as soon as any section has at least one header or footer.
     */
    public boolean documentHasHeaderFooter(Document doc){
        LOGGER.debug("Start documentHasHeaderFooter.");

        for (Section section : doc.getSections()) { 
            if (section.getHeadersFooters().getCount() > 0) {
                LOGGER.debug("End documentHasHeaderFooter.");
                return true;
            }
        }
        
        LOGGER.debug("End documentHasHeaderFooter.");
        return false;
    }
    
    /**
     * Every top-level child of the document is cast to Section. Returns true on the first header
     * or footer in which the pattern processor finds a mapping.
     */
    public boolean existSomeMappingsInHeader(Document doc){
        LOGGER.debug("Start existSomeMappingsInHeader.");

        if(patternProcessor == null){
            patternProcessor = new PatternProcessor(dataProcessing);
        }
        
        for (Object node : doc.getChildNodes()) {
            for (HeaderFooter headerFooter : ((Section) node).getHeadersFooters()) {
                if(patternProcessor.hasSomeMapping(headerFooter)){
                    LOGGER.debug("End existSomeMappingsInHeader.");
                    return true;
                }
            }
        }
        
        LOGGER.debug("End existSomeMappingsInHeader.");
        return false;
    }
    
    // Only the first child node of each container is inspected
    public boolean existsDataIteration(Node node){
        LOGGER.debug("Start existsDataIteration.");

        switch(node.getNodeType()){
            case NodeType.HEADER_FOOTER:
                for (Object hfNode : ((HeaderFooter)node).getChildNodes()) {
                    // Returns on the first child whatever that child's result is; an empty header
                    // or footer yields false.
                    return existsDataIteration((Node)hfNode);
                }
                return false;
            case NodeType.TABLE:
                // Returns on the first cell that has any child node; cells with none are passed
                // over.
                for (Row row : ((Table)node).getRows()) {
                    for(Cell cell : row.getCells()){
                        for (Object cellNode : cell.getChildNodes()) {
                            return existsDataIteration((Node)cellNode);
                        }
                    }
                }
                break;
            case NodeType.SHAPE:
                for (Object shapeNode : ((Shape)node).getChildNodes()) {
                    return existsDataIteration((Node)shapeNode);
                }
                break;
            case NodeType.PARAGRAPH:
                // Only paragraphs can yield true, when their text matches either the ForIssues or
                // the ForEntries pattern.
                if(PatternHelper.isForIssues(node.getText()) || PatternHelper.isForEntries(node.getText())){
                    LOGGER.debug("End existsDataIteration.");
                    return true;
                }
                return false;
            default:
                break;
        }
        
        LOGGER.debug("End existsDataIteration.");
        return false;
    }
    
    /**
     * Checks headers and footers only, section by section, and stops at the first that holds a
     * data iteration.
     */
    public boolean existIssuesInHeaderFooter(Document doc){
        LOGGER.debug("Start existIssuesInHeaderFooter.");

        for (Object node : doc.getChildNodes()) {
            for (HeaderFooter headerFooter : ((Section) node).getHeadersFooters()) {
                if(existsDataIteration(headerFooter)){
                    LOGGER.debug("End existIssuesInHeaderFooter.");
                    return true;
                }
            }
        }
        
        LOGGER.debug("End existIssuesInHeaderFooter.");
        return false;
    }
    
    /**
     * Checks each top-level node of every section body and stops at the first that holds a data
     * iteration.
     */
    public boolean existDataIterationInBody(Document doc){
        LOGGER.debug("Start existDataIterationInBody.");

        for (Object node : doc.getChildNodes()) {
            for (Node section : ((Section) node).getBody()) {
                if(existsDataIteration(section)){
                    LOGGER.debug("End existDataIterationInBody.");
                    return true;
                }
            }
        }
        
        LOGGER.debug("End existDataIterationInBody.");
        return false;
    }
    
    /**
     * Combines the two checks above: for each section its headers and footers are tested before
     * its body, and the first hit returns true.
     */
    public boolean isDynamicDocument(Document doc){
        LOGGER.debug("Start isDynamicDocument.");

        for (Object node : doc.getChildNodes()) {
            for (HeaderFooter headerFooter : ((Section) node).getHeadersFooters()) {
                if(existsDataIteration(headerFooter)){
                    LOGGER.debug("End isDynamicDocument.");
                    return true;
                }
            }
            for (Node section : ((Section) node).getBody()) {
                if(existsDataIteration(section)){
                    LOGGER.debug("End isDynamicDocument.");
                    return true;
                }
            }
        }
        
        LOGGER.debug("End isDynamicDocument.");
        return false;
    }
    
    /**
     * Queues every Paragraph item at any depth whose node still holds a mapping; the nodes are
     * removed later by removeNodes.
     */
    public void removeUnusedMappings(ProcessingNodeModel pnm) {
        LOGGER.debug("Start removeUnusedMappings.");

        for (ProcessingNodeModel pNode : pnm.getChildren()){
            if(pNode.getStatement() == Statement.Paragraph){
                if(patternProcessor.hasSomeMapping(pNode.getNode())){
                    nodesToRemove.add(pNode.getNode());
                }
            }
            removeUnusedMappings(pNode);
        }  
        
        LOGGER.debug("End removeUnusedMappings.");
    }
    
    /**
     * Strips leftover mappings from Paragraph and Cell nodes in place rather than removing the
     * nodes. Each pass asks for the next mapping in the current text and replaces its escaped
     * pattern with an empty string, until no mapping is found; if any step throws, the whole node
     * is removed at once.
     */
    public void deleteUnusedMappings(ProcessingNodeModel pnm) {
        LOGGER.debug("Start deleteUnusedMappings.");

        for (ProcessingNodeModel pNode : pnm.getChildren()){
            if(pNode.getStatement() == Statement.Paragraph || pNode.getStatement() == Statement.Cell){
                if(patternProcessor.hasSomeMapping(pNode.getNode())){
                    try{
                        String mapping = patternProcessor.getNextMapping(pNode.getNode().getText(), false);
                        while(mapping != null){
                            String placeHolder = MappingHelper.removeLineBreaks(MappingHelper.escapeMapping(mapping));
                            pNode.getNode().getRange().replace( Pattern.compile(placeHolder), "");
                            mapping = patternProcessor.getNextMapping(pNode.getNode().getText(), false);
                        }
                    } catch(Exception ex){
                        pNode.getNode().remove();
                    }
                }
            }
            deleteUnusedMappings(pNode);
        }
        
        LOGGER.debug("End deleteUnusedMappings.");
    }
    
    /**
     * Runs the preprocessor again on this item and takes the children of the first resulting item.
     * An empty result or an exception leaves the current children unchanged.
     */
    public void createNewChildrenStructure(ProcessingNodeModel pnm) {
        try {
            DocumentPreProcessor preProcessor = new DocumentPreProcessor(this.dataProcessing, this.processParameters);
            List<ProcessingNodeModel> processingItems = preProcessor.process(pnm);
            if(processingItems.size() > 0){
                pnm.setChildren(processingItems.get(0).getChildren());
            } 
        } catch (Exception ex) {
            LOGGER.error("Error creating new children structure", ex);
        }
    }
    
    /**
     * The refNode parameter hides the field of the same name. The builder creates the paragraph,
     * which is then moved after refNode by addNodeAfter, which also sets the field refNode to it.
     * With a null refNode the paragraph stays where the builder placed it. On failure the given
     * refNode is returned.
     */
    public Node addParagraph(Document docTarget, Node refNode, String text){
        try {
            LOGGER.debug("Start addParagraph.");
            
            DocumentBuilder builder = new DocumentBuilder(docTarget);
            Run run = new Run(docTarget);
            run.setText(text);
            Paragraph paragraph = builder.insertParagraph();
            paragraph.appendChild(run);
            
            if(refNode != null){
                addNodeAfter(refNode, paragraph);
            }

            LOGGER.debug("End addParagraph.");
            return paragraph;
        } catch(Exception ex){
            LOGGER.error("Error adding paragraph",ex);
        }
        
        return refNode;
    }
    
    /**
     * Only a Paragraph or Table with a parent can be an insertion point; otherwise nothing is
     * copied. Body nodes of every section of srcDoc are imported in order, each after the previous
     * copy, so with source nodes A, B and anchor X the result reads X, A, B. The original anchor
     * is returned, not the last copy.
     */
    public Node insertDocument(Node insertAfterNode, Document srcDoc){
        try {
            Node insertAfterNodeClone = insertAfterNode;
            if(insertAfterNodeClone.getNodeType() == NodeType.PARAGRAPH || insertAfterNodeClone.getNodeType() == NodeType.TABLE){
                CompositeNode dstStory = insertAfterNodeClone.getParentNode();
                if (dstStory != null) {
                    NodeImporter importer = new NodeImporter(srcDoc, insertAfterNodeClone.getDocument(), ImportFormatMode.KEEP_SOURCE_FORMATTING);
                    for (Section srcSection : srcDoc.getSections()) {
                        for (Node srcNode : srcSection.getBody()) {
                            if (srcNode.getNodeType() == NodeType.PARAGRAPH) {
                                Paragraph para = (Paragraph)srcNode;
                                // An empty paragraph that ends a source section is skipped so no
                                // blank line is added per section.
                                if (para.isEndOfSection() && !para.hasChildNodes()){
                                    continue;
                                }
                            }
                            Node newNode = importer.importNode(srcNode, true);
                            dstStory.insertAfter(newNode, insertAfterNodeClone);
                            insertAfterNodeClone = newNode;
                        }
                    }
                }
            }
        } catch(Exception ex){
            LOGGER.error("Error inserting document",ex);
        }
        
        return insertAfterNode;
    }
    
    /**
     * Adds each child's output after a chain of anchors and returns the last anchor. A failure on
     * one child is logged, and the remaining children continue from the last anchor reached.
     */
    public Node addProcessedNodes(Statement parentNodeType, List<ProcessingNodeModel> children, Node lastNode, boolean useLastNode){
        Node lastNodeClone = lastNode;

        LOGGER.debug("Start addChildrenNodes.");

        if(children != null){
            for (ProcessingNodeModel pNode : children){
                try {
                    // For a child flagged with a section break, the break is inserted at the
                    // current anchor first, and the builder's current paragraph becomes the new
                    // anchor.
                    if (pNode.hasSectionBreak()) {
                        try {
                            DocumentBuilder docBuilder = new DocumentBuilder((Document)lastNodeClone.getDocument());
                            docBuilder.moveTo(lastNodeClone);
                            // insert the section break
                            docBuilder.insertBreak(3);
                            lastNodeClone = docBuilder.getCurrentParagraph();
                        } catch(Exception e){
                            LOGGER.error(e);
                        }
                    }
                    lastNodeClone = addProcessedChildrenNodes(pNode, lastNodeClone, useLastNode);
                    if (pNode.hasSectionBreak()) {
                        // After the child is added, when the section holding the last anchor has
                        // at least two paragraphs, two removals are made at indices 0 and 1 of
                        // that section's paragraph list, queried anew for each removal.
                        Section sec = AsposeWordUtils.findSectionByNode(lastNodeClone);
                        if (sec.getChildNodes(NodeType.PARAGRAPH, true).getCount() >= 2) {
                            for (int i = 0; i < 2; i++) {
                                if (sec.getChildNodes(NodeType.PARAGRAPH, true).get(i) != null){
                                    sec.getChildNodes(NodeType.PARAGRAPH, true).get(i).remove();
                                }
                            }
                        }
                    }
                    AsposeWordUtils.applySectionColumns(pNode);
                } 
                catch (Exception e){
                    LOGGER.error("Error adding processed child", e);
                } 
            }
        }

        LOGGER.debug("End addChildrenNodes.");
        
        // For shapes, the parent of the original last node is returned
        if(parentNodeType.equals(Statement.Shape)){ 
            return lastNode.getParentNode();
        }
        
        return lastNodeClone;
    }
    
    /**
     * New children take precedence over original ones, matching addChildrenNodes.
     */
    public Node addProcessedChildren(ProcessingNodeModel pnm, Node lastNode, boolean useLastNode){
        if(pnm.hasNewChildren()){
            return addProcessedNodes(pnm.getStatement(), pnm.getNewChildren(), lastNode, useLastNode);
        } else {
            return addProcessedNodes(pnm.getStatement(), pnm.getChildren(), lastNode, useLastNode);
        }
    }
                    
    /**
     * Adds one item's output after lastNodeOriginal and returns the anchor for the next sibling.
     * On any exception the original anchor is returned unchanged.
     */
    public Node addProcessedChildrenNodes(ProcessingNodeModel pNode, Node lastNodeOriginal, boolean useLastNode){
        try {
            Node lastNode = lastNodeOriginal;

            LOGGER.debug("Start addChildrenNodes.");
            
            switch(pNode.getStatement()){
                case Table:
                    // The table is placed after the anchor and becomes the next anchor; its rows
                    // and cells are added with useLastNode false, so they are not placed again.
                    lastNode = addNodeAfterNoRef(lastNode, pNode.getNode());
                    addProcessedChildren(pNode, lastNode, false);
                    break;
                case Row:
                    // Rows and cells only recurse, and the anchor passed in is returned unchanged.
                    addProcessedChildren(pNode, lastNode, false);
                    break;
                case Cell:
                    addProcessedChildren(pNode, lastNode, false);
                    break;
                case Shape:
                    lastNode = addShapeNodeAfterNoRef(lastNode, pNode.getNode());
                    lastNode = addProcessedChildren(pNode, lastNode, false);
                    break;
                case Chart:
                    // A chart is imported only when it is not ignored and its ChartModel is marked
                    // processed; the new anchor is the chart's parent paragraph, read from
                    // refNode.
                    if(!pNode.isToIgnore() && ((ChartModel)pNode.getStatementData()).isProcessed()){
                        importChartAfterNoRef(lastNode, pNode.getNode());
                        lastNode = this.refNode;
                    }
                    lastNode = addProcessedChildren(pNode, lastNode, false);
                    break;
                case Paragraph:
                    // A paragraph is placed after the anchor only when useLastNode is true;
                    // otherwise it is assumed to be in the tree already and only its children are
                    // added.
                    if(useLastNode) {
                        lastNode = addNodeAfterNoRef(lastNode, pNode.getNode());
                    }
                    lastNode = addProcessedChildren(pNode, lastNode, false);
                    break;
                case SameLineExpression:
                    if(useLastNode) {
                        lastNode = addNodeAfterNoRef(lastNode, pNode.getNode());
                    }
                    break;
                case Image:
                    // With useLastNode false the image item's own node is the anchor. An image is
                    // added after it only when insertImageWithValidations returns a node.
                    if(!useLastNode) {
                        lastNode = pNode.getNode();
                    }
                    ImageAttachModel iam = (ImageAttachModel) pNode.getStatementData();
                    Node imageNode = imageProcessor.insertImageWithValidations(pNode, iam.getAttachment(), iam.getImagesModel().getMaxWidth(), iam.getImagesModel().getMaxHeight(), lastNode, iam.getImagesModel().getAlignment());
                    if(null != imageNode){
                        lastNode = addNodeAfterNoRef(lastNode, imageNode);
                    }
                    break;
                case ImageUrl:
                    // Same anchor rule as Image. The returned node is added without a null check.
                    if(!useLastNode) {
                        lastNode = pNode.getNode();
                    }
                    ImageURLModel ium = (ImageURLModel) pNode.getStatementData();
                    Node imageUrlNode = imageProcessor.insertImageFromUrl(pNode.getNode(), ium.getUrl(), ium.getWidth(), ium.getHeight(), lastNode);
                    lastNode = addNodeAfterNoRef(lastNode, imageUrlNode);
                    break;
                case Markup:
                    // A deep copy of the markup node is placed after the anchor and the item is
                    // pointed at that copy, so the markup processor works on the copy and the
                    // template node stays unchanged.
                    if(!useLastNode) {
                        lastNode = pNode.getNode();
                    }
                    Node newNode = addNodeAfterNoRef(lastNode, pNode.getNode().deepClone(true));
                    pNode.setNode(newNode); 
                    lastNode = markupProcessor.processMarkup(pNode);
                    break;
                default:
                    // Other statements use their own node as the anchor when useLastNode is false,
                    // and their children are added with useLastNode true.
                    if(!useLastNode) {
                        lastNode = pNode.getNode();
                    }
                    lastNode = addProcessedChildren(pNode, lastNode, true);
                    break;
            }
            
            LOGGER.debug("End addChildrenNodes.");
            return lastNode;
        } catch (Exception ex){
            LOGGER.error("Error adding processed child node", ex);
        }
        
        return lastNodeOriginal;
    }

    /**
     * By operator precedence this runs when the item is outside every For, ForIssues and If, or
     * inside a same-line expression. The item's own node is the first anchor.
     */
    public void addNewProcessedChildren(ProcessingNodeModel pnm){
        if (!dataProcessing.isInFor() && !dataProcessing.isInForIssues() && !dataProcessing.isInIf() || dataProcessing.isInSameLine()){
            addProcessedChildren(pnm, pnm.getNode(), true);
        }
    }
    
    /**
     * Applies only outside For, ForIssues and If; a failure is logged and not rethrown.
     */
    public void replaceNewLines(ProcessingNodeModel pnm, Node lastNode){
        if (!dataProcessing.isInFor() && !dataProcessing.isInForIssues() && !dataProcessing.isInIf()){
            try {
                paragraphProcessor.replaceNewLines(pnm, lastNode);
            } catch(Exception e){
                LOGGER.error("Error replacing new lines", e);
            }
        }
    }

    public IterationProcessor getIteratorProcessor() {
        return iteratorProcessor;
    }

    public ConditionalProcessor getConditionalProcessor() {
        return conditionalProcessor;
    }

    public ParagraphProcessor getParagraphProcessor() {
        return paragraphProcessor;
    }

    public List<Node> getNodesToRemove() {
        return nodesToRemove;
    }

    public DataProcessingModel getDataProcessing() {
        return dataProcessing;
    }

    public IssuesProcessor getIssuesProcessor() {
        return issuesProcessor;
    }

    public PatternProcessor getPatternProcessor() { return patternProcessor; }

    public Deque<ProcessingNodeModel> getForStack( ) {
        return forStack;
    }

    public ProcessParameters getProcessParameters() { return processParameters; }
    
    /**
     * Returns the single stacked For item, or null when none is stacked.
     */
    public ProcessingNodeModel getStackFor() {
        if(!forStack.isEmpty()) {
            return forStack.peek();
        }
        return null;
    }

    /**
     * Ignored when an item is already stacked, so nested calls keep the outermost For.
     */
    public void addStackFor(ProcessingNodeModel pnm) {
        if(forStack.isEmpty()) {
            forStack.push(pnm);
        }
    }

    /**
     * Does nothing on an empty stack, so an extra call is harmless.
     */
    public void removeStackFor() {
        if(!forStack.isEmpty()) {
            forStack.pop();
        }
    }
    
    public Node getRefNode() {
        return refNode;
    }

    public void setRefNode(Node refNode) {
        this.refNode = refNode;
    }

    public Boolean getIsToBreak() {
        return isToBreak;
    }

    public void setIsToBreak(Boolean isToBreak) {
        this.isToBreak = isToBreak;
    }

    public Boolean isToContinue() {
        return isToContinue;
    }

    public void setIsToContinue(Boolean isToContinue) {
        this.isToContinue = isToContinue;
    }

    public Map<String, String> getLastNodeStrings() {
        return lastNodeStrings;
    }

    /**
     * A repeated node name overwrites the earlier content.
     */
    public void setLastNodeStrings(String nodeName, String nodeContent) {
        lastNodeStrings.put(nodeName, nodeContent);
    }

    public void deleteLastNodeStrings(String nodeName) {
        lastNodeStrings.remove(nodeName);
    }

    public String getForImagesSortBy() {
        return forImagesSortBy;
    }

    public void setForImagesSortBy(String forImagesSortBy) {
        this.forImagesSortBy = forImagesSortBy;
    }
}
