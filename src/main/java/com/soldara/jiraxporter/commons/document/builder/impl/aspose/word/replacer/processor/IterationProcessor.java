package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.Node;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ForModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Iteration/For statement processor.
 *
 */
public class IterationProcessor implements IStatementProcessor {

    /**
     * Logger.
     */
    private static final Logger LOGGER = Logger.getLogger(IterationProcessor.class);

    /**
     * Data processing model.
     */
    private DataProcessingModel dataProcessing;

    /**
     * Document processor.
     */
    private DocumentProcessor docProcessor;

    /**
     * Pattern processor.
     */
    private PatternProcessor patternProcessor;

    /**
     * Default constructor-
     * 
     * @param docProcessor
     *            Document Processor Instance.
     *            {@link DocumentProcessor}
     * @param dataProcessing
     *            Data Processing Model.
     *            {@link DataProcessingModel}
     */
    public IterationProcessor(final DocumentProcessor docProcessor, final DataProcessingModel dataProcessing) {
        this.dataProcessing = dataProcessing;
        this.docProcessor = docProcessor;
        this.patternProcessor = new PatternProcessor(dataProcessing);
    }

    /**
     * Proceed with iteration statement.
     * @param pnm
     *            Processing node model to process iteration statement.
     *            {@link ProcessingNodeModel}
     * @throws XporterInterruptException .
     */
    @Override
    public void process(final ProcessingNodeModel pnm, final ExportProgressInfo epi) throws XporterInterruptException {
        LOGGER.debug("Start iteration (for) processing.");

        ForModel forModel = (ForModel) pnm.getStatementData();

        // get the count value for the loop and if there is some exception when the expession is a field that isn't imported
        int count = this.getCountValue(pnm.getNode(), forModel, epi, pnm);
        String lastJqlVar = null;

        // Add it's another for iteration
        if (count > 0) {
            LOGGER.info("Count greater than zero.");
            this.dataProcessing.addFor();
            // when an iteration if has sort by it removed the list database result order
            if (null != forModel.getSortBy() && !"".equals(forModel.getSortBy())) {
                // The sort-by value applies only for the duration of this loop and is cleared
                // after it.
                this.docProcessor.setForImagesSortBy(forModel.getSortBy());
            }

            // Verify if a main node have nodes inside.
            if (null != pnm.getChildren().get(0).getNode() &&
                    !pnm.getChildren().get(0).getNode().getText().trim().equals("#{end}")) {
                this.docProcessor.setLastNodeStrings(pnm.getChildren().get(0).getNode().toString(),
                        pnm.getChildren().get(0).getNode().getText());
            }

            // Get the number of total iterations to keep the progress information
            ExportProgressInfo contextEpi = epi.clone(count);

            // proceed with the iteration
            for (int i = 0; i < count; i++) {
                LOGGER.debug("Iteration " + i + ".");
                // The iterator variable holds the 0-based pass index.
                this.dataProcessing.addIteratorVar(null == forModel.getAlternativeVariable() ? forModel.getVariableName()
                        : forModel.getAlternativeVariable(), i);
                LOGGER.debug("Process iteration content.");
                // Each pass works on a fresh clone, so the template children stay unprocessed for
                // the next index.
                ProcessingNodeModel pnmTemp = pnm.deepClone();
                
                // If the current "For" is an iteration of JQLIssues then set this to control which issue in the 'parameter' "JQLIssues[ ]"
                if (i == 0 && null != this.dataProcessing.getCurrentJQLIssuesVariableIterating()) {
                    lastJqlVar = this.dataProcessing.getCurrentJQLIssuesVariableIterating();
                }
                this.dataProcessing.setCurrentJQLIssuesVariableIterating(null == forModel.getAlternativeVariable() 
                        ? forModel.getVariableName() : forModel.getAlternativeVariable());
                this.docProcessor.processChildren(pnmTemp, contextEpi);
                pnm.addNewChildren(pnmTemp.getChildren());
                // A continue flag is cleared so the next pass still runs. The break flag is
                // checked only when no continue is pending.
                if (this.docProcessor.isToContinue()) {
                    this.docProcessor.setIsToContinue(false);
                } else if (this.docProcessor.getIsToBreak()) {
                    break;
                }
                contextEpi.updateProgress(this.dataProcessing.getComponentContainer().getExportProgressManager());
            }

            // when an iteration if has sort by it will remove the list database result order
            if (null != this.docProcessor.getForImagesSortBy() && !"".equals(this.docProcessor.getForImagesSortBy())) {
                this.docProcessor.setForImagesSortBy(null);
            }

            // The break flag is cleared here so it does not also stop an enclosing loop.
            this.docProcessor.setIsToBreak(false);
            this.dataProcessing.removeFor();
            this.dataProcessing.removeIteratorVar(null == forModel.getAlternativeVariable() ? forModel.getVariableName()
                    : forModel.getAlternativeVariable());

            this.docProcessor.addNewProcessedChildren(pnm);
        } else {
            // With zero iterations the body is dropped and produces no output.
            this.docProcessor.removeChildren(pnm.getChildren());
        }
        
        // return the last previous JQL Issue loop variable (if it exists)
        if (null != lastJqlVar) {
            this.dataProcessing.setCurrentJQLIssuesVariableIterating(lastJqlVar);
        }
            
        // leave the current JQL Issue loop
        if (forModel.isClause() && !forModel.isFilter() && this.dataProcessing.getCountJQLFor() >= 1) {
            this.dataProcessing.removeJQLFor();   
        }

        // Merge nodes
        if (null != pnm.getNode().getParentNode() && (null != pnm.getPrefix() || null != pnm.getSuffix())) {
            this.docProcessor.mergeNodes(pnm);
        }

        // Clear images that were inserted
        this.dataProcessing.getInsertedImages().clear();

        // The loop node is only queued here; the actual removal happens later.
        this.docProcessor.addNodeAndChildrenToRemove(pnm);
        LOGGER.debug("End iteration (for) processing.");
    }

    /**
     * Evaluate the returned object to identify how many times it should iterate. If there is some exception the method will return '0' iterations for the current for loop.
     * 
     * @param node
     *            Current Node which will be processed.
     *            {@link Node}
     * @param forModel
     *            Current ForModel for which the iteration will be processed.
     *            {@link ForModel}
     * 
     * @return count The value which the object returns.
     */
    public int getCountValue(Node node, ForModel forModel, ExportProgressInfo epi, ProcessingNodeModel pnm) {
        LOGGER.debug("Start getCountValue.");
        int count = 0;

        if (forModel.isClause()) {
            LOGGER.info("It's a clause iteration.");
            Map<String, Map<String, Object>> issues;

            if (forModel.isClause() && !forModel.isFilter()) {
                this.dataProcessing.addJQLFor();
            }

            // A development environment runs no JQL query. It always yields zero iterations and
            // leaves JQLIssuesCount unchanged.
            if (dataProcessing.isDevelopmentEnvironment()) {
                issues = new HashMap<String, Map<String, Object>>();
            } else {
                String clause = this.docProcessor.getNodeProcessingValue(node, forModel.getClauseExpression(), epi, pnm);
                issues = this.dataProcessing.getComponentContainer().getJqlResolver().getIssuesMapping(clause);
                // A null result from the resolver is published as a count of 0.
                this.dataProcessing.getFields().put("JQLIssuesCount", (issues == null) ? 0 : issues.size());
            }

            if (issues != null && issues.size() != 0) {
                StringBuilder newVariable = new StringBuilder();

                // if JQL for loop is nested with another JQL loop with the same name.
                if (this.dataProcessing.getCountJQLFor() >= 2 && !forModel.isFilter()
                        && (forModel.getVariableName().equals(this.dataProcessing.getLastJQLIssuesVariable())
                                || this.dataProcessing.getClauseIssues().keySet().contains(forModel.getVariableName()))) {
                    
                    if (forModel.getVariableName().equals(this.dataProcessing.getLastJQLIssuesVariable())) {
                        // The suffix comes from the running nested index. The first nested reuse
                        // of "issues" becomes "issues_0".
                        newVariable.append(forModel.getVariableName()).append("_").append(this.dataProcessing.getLastJQLIssuesForIndex());
                        
                    } else if (this.dataProcessing.getClauseIssues().keySet().contains(forModel.getVariableName())) {
                        // Collects the numeric suffixes of earlier copies of this name from the
                        // printed key set. For "[issues, issues_0, issues_2]" the next name is
                        // "issues_3".
                        Matcher m = Pattern.compile(forModel.getVariableName() + "_(\\d+)").matcher(this.dataProcessing.getClauseIssues().keySet().toString());
                        if (m.find()) {
                            List<Integer> tempArray = new ArrayList<Integer>();
                            // The first find() above already consumed one match. Without reset()
                            // that suffix would be left out of tempArray, and the maximum could be
                            // too low.
                            m.reset();
                            while (m.find()) {
                                tempArray.add(Integer.parseInt(m.group(1))); 
                            }
                            newVariable.append(forModel.getVariableName()).append("_").append(String.valueOf(Collections.max(tempArray) + 1));
                        } else {
                            newVariable.append(forModel.getVariableName()).append("_0");
                        }

                    }
                    this.dataProcessing.addToClauseIssues(newVariable.toString(), issues);
                    this.dataProcessing.setLastJQLIssuesForIndex(this.dataProcessing.getLastJQLIssuesForIndex() + 1);
                    // updating expressions until this JQL for loop. It is important to note that the for's list as an expression
                    // that iterates the main for
                    Pattern p = Pattern.compile("([\\s]*JQLIssues[\\s]*[\\[](" + forModel.getVariableName() + "))]");
                    String replacement = "JQLIssues[" + newVariable + "]";
                    // check children for iteration
                    replaceVariable(pnm, p, replacement);

                    // Once set, the alternative name replaces the variable name as the iterator,
                    // the current JQL variable and the key to remove after the loop.
                    forModel.setAlternativeVariable(newVariable.toString());

                } else { 
                    this.dataProcessing.addToClauseIssues(forModel.getVariableName(), issues);
                    // A top-level, non-nested JQL loop keeps its own name and restarts the nested
                    // index at 0.
                    this.dataProcessing.setLastJQLIssuesForIndex(0);
                
                }
                count = issues.size();
                this.dataProcessing.setLastJQLIssuesVariable(forModel.getVariableName());
            }
        } else {
            LOGGER.info("It's not a clause iteration.");

            try {
                if (!dataProcessing.getFields().containsKey(forModel.getExpression())
                        && dataProcessing.getStaticFields().containsKey(forModel.getExpression())) {
                    // An expression that is not a field but is a static field key is swapped for
                    // the static field's value first.
                    forModel.setExpression((String) this.dataProcessing.getStaticFields().get(forModel.getExpression()));
                }

                // A plain list expression is turned into its count field, so "Comments" becomes
                // "CommentsCount".
                if (!forModel.getExpression().endsWith("Count")) {
                    forModel.setExpression(forModel.getExpression() + "Count");
                }

                // Indexed expressions such as "Links[0]..." need pattern resolution and cannot be
                // read from the fields directly.
                Pattern p = Pattern.compile("\\[\\w*\\d*\\]");
                Matcher matcher = p.matcher(forModel.getExpression());
                Object expression;
                if (matcher.find()) {
                    expression = patternProcessor.replaceAndGetValueByMapping(forModel.getExpression());
                } else {
                    expression = this.dataProcessing.getFields().get(forModel.getExpression());
                }

                // The value must be an Integer. Any other type throws here and falls back to 0
                // iterations.
                count = expression != null && !expression.equals("")
                        ? (int) expression : 0;
            } catch (Exception ex) {
                // Any failure while resolving the count gives zero iterations, and the loop body
                // is removed.
                count = 0;
            }
        }

        LOGGER.debug("End getCountValue.");
        return count;
    }

    /**
     * Method to replace complex iterator variables.
     * 
     * @param pnm
     *            ProcessingNodeModel which can have children's
     *            {@link ProcessingNodeModel}
     * @param p
     *            Pattern containing the iterator variable
     *            {@link Pattern}
     * @param replacement
     *            String with the replacement
     */
    public static void replaceVariable(ProcessingNodeModel pnm, Pattern p, String replacement) {
        try {
            // Each node's range is rewritten, then every child in turn: branches recursively and
            // leaves directly. Any error is logged, and the children not yet visited are left
            // unchanged.
            pnm.getNode().getRange().replace(p, replacement);
            for (int i = 0; i < pnm.getChildren().size(); i++) {
                if (pnm.getChildren().get(i).hasChildren()) {
                    replaceVariable(pnm.getChildren().get(i), p, replacement);
                } else {
                    pnm.getChildren().get(i).getNode().getRange().replace(p, replacement);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error replacing nested JQLIssues iteration variable" + e);
        }
    }
}
