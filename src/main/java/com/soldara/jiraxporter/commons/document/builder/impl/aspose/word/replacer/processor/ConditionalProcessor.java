/*
 * Evaluates an if statement. Its expression first has references to the last JQL issues variable
 * rewritten, is then resolved through ParagraphProcessor and evaluated by JavascriptProcessor, and
 * the textual result is parsed as a boolean. When true, a deep clone of the node is processed by
 * DocumentProcessor and the clone's children become the node's new children; when false, the new
 * children are an empty list. addIf and removeIf bracket this work on the shared
 * DataProcessingModel, and the node is then queued for removal and its new children handed on.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.IfModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ConditionalProcessor implements IStatementProcessor {

  private static final Logger LOGGER = Logger.getLogger(ConditionalProcessor.class);

  private DocumentProcessor docProcessor;

  private JavascriptProcessor jsProcessor;

  private ParagraphProcessor paragraphProcessor;
  private DataProcessingModel dataProcessing;

  public ConditionalProcessor(DocumentProcessor docProcessor,
      DataProcessingModel dataProcessing,
      ParagraphProcessor paragraphProcessor) {
    this.docProcessor = docProcessor;
    jsProcessor = new JavascriptProcessor();
    this.paragraphProcessor = paragraphProcessor;
    this.dataProcessing = dataProcessing;
  }

  @Override
  public void process(ProcessingNodeModel pnm, ExportProgressInfo epi) throws XporterInterruptException {
    LOGGER.debug("Start conditional processing (if).");

    IfModel ifModel = (IfModel) pnm.getStatementData();

    updateExpressionVariable(ifModel);
    
    String expression =
        this.paragraphProcessor.getNodeProcessingValue(pnm.getNode(), ifModel.getExpression(), epi, pnm);
    String jsExpressionResult = this.jsProcessor.processExpression(expression).toString();
    
    // Boolean.parseBoolean gives true only for "true" in any case; every other result, including
    // numbers, makes the condition false.
    ifModel.setValid(Boolean.parseBoolean(jsExpressionResult));

    dataProcessing.addIf();

    if (ifModel.isValid()) {
      // Records the first child's node strings as the last node unless that child has no node or
      // is just the "#{end}" marker.
      if (null != pnm.getChildren().get(0).getNode() && !pnm.getChildren().get(0).getNode().getText().trim().equals("#{end}")) {
        docProcessor.setLastNodeStrings(pnm.getChildren().get(0).getNode().toString(), pnm.getChildren().get(0).getNode().getText());
      }
      LOGGER.info("The 'if' condition is 'true'.");
      // Children are processed on a clone so the original subtree stays intact for removal.
      ProcessingNodeModel pnmTemp = pnm.deepClone();
      this.docProcessor.processChildren(pnmTemp, epi);
      pnm.addNewChildren(pnmTemp.getChildren());
    } else {
      pnm.setNewChildren(new ArrayList<>());
    }
    
    dataProcessing.removeIf();

    this.docProcessor.addNodeAndChildrenToRemove(pnm);
    this.docProcessor.addNewProcessedChildren(pnm);
    LOGGER.debug("End conditional processing (if).");
  }

  /**
   * Rewrites only while a JQL issues variable is being iterated. Exact "[last]" references are all
   * replaced; failing that, only text equal to the first "[last_N]" match is replaced. Example:
   * last "issues" and current "issues_2" turn "[issues_1].key" into "[issues_2].key".
   */
  private void updateExpressionVariable(IfModel ifModel) {
    if(null != dataProcessing.getCurrentJQLIssuesVariableIterating()) {
      Pattern pattern = Pattern.compile("\\[" + this.dataProcessing.getLastJQLIssuesVariable() + "\\]");
      Matcher matcher = pattern.matcher(ifModel.getExpression());

      if(matcher.find()) {
        matcher.reset();
        ifModel.setExpression(ifModel.getExpression().replaceAll("\\[" + this.dataProcessing.getLastJQLIssuesVariable() + "\\]", "[" + this.dataProcessing.getCurrentJQLIssuesVariableIterating() + "]"));
      } else {
        pattern = Pattern.compile("\\[" + this.dataProcessing.getLastJQLIssuesVariable() + "_(\\d+)\\]");
        matcher = pattern.matcher(ifModel.getExpression());

        if(matcher.find()) {
          ifModel.setExpression(ifModel.getExpression().replace(matcher.group(), "[" + this.dataProcessing.getCurrentJQLIssuesVariableIterating() + "]"));
        }
      }

    }
  }

}
