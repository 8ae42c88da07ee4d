/*
 * Walks an Aspose Words document and builds a tree of ProcessingNodeModel items for the template
 * engine to run. Each section's headers, footers and body are visited, and recursion goes into
 * tables, rows, cells, shapes and paragraphs. Paragraph text is matched against template patterns
 * such as for, if and end. Block-opening items are pushed on a stack, and actualNode always
 * mirrors its top, so each new item becomes a child of the innermost open block; an end marker
 * pops the block again. The stack and the item list belong to the instance and keep growing across
 * calls, so every process method returns the same accumulated list.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.Cell;
import com.aspose.words.CompositeNode;
import com.aspose.words.ControlChar;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.HeaderFooter;
import com.aspose.words.Node;
import com.aspose.words.NodeType;
import com.aspose.words.Paragraph;
import com.aspose.words.Row;
import com.aspose.words.Run;
import com.aspose.words.Section;
import com.aspose.words.SectionStart;
import com.aspose.words.Shape;
import com.aspose.words.Table;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.MappingHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.PatternHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.BaseModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ForModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.IfModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.AsposeWordUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.Statement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DocumentPreProcessor {
  private static final Logger LOGGER = Logger.getLogger(DocumentPreProcessor.class);

  // stack to control opened items
  private Deque<ProcessingNodeModel> stack = new ArrayDeque<ProcessingNodeModel>();

  // represents the actual item that isn't closed yet
  private ProcessingNodeModel actualNode = null;

  /**
   * Turns a node and its statement kind into the statement data (for, if or chart models) attached
   * to each item.
   */
  private PatternProcessor patternProcessor;
  /**
   * Items added while no block is open; nested items hang off their parent through addChild
   * instead.
   */
  private List<ProcessingNodeModel> processingItems = new ArrayList<ProcessingNodeModel>();
  private ProcessParameters processParameters;
  private ComponentContainer componentContainer;
  /**
   * Document used to create the runs and builders in correctIteration.
   */
  private Document docTemplate;

  public DocumentPreProcessor(DataProcessingModel dataProcessing, ProcessParameters processParameters) {
    this.patternProcessor = new PatternProcessor(dataProcessing);
    this.processParameters = processParameters;
    componentContainer = dataProcessing.getComponentContainer();
  }

  /**
   * Same as the other constructor, but also sets docTemplate, which correctIteration needs to
   * split text out of a paragraph.
   */
  public DocumentPreProcessor(DataProcessingModel dataProcessing, ProcessParameters processParameters, Document docTemplate) {
    this.patternProcessor = new PatternProcessor(dataProcessing);
    this.processParameters = processParameters;
    componentContainer = dataProcessing.getComponentContainer();
    this.docTemplate = docTemplate;
  }

  public ComponentContainer getComponentContainer() {
    return componentContainer;
  }

  public void setComponentContainer(ComponentContainer componentContainer) {
    this.componentContainer = componentContainer;
  }

  public ProcessParameters getProcessParameters() {
    return processParameters;
  }

  public void setProcessParameters(ProcessParameters processParameters) {
    this.processParameters = processParameters;
  }

  public Deque<ProcessingNodeModel> getStack() {
    return stack;
  }

  public void setStack(Deque<ProcessingNodeModel> stack) {
    this.stack = stack;
  }

  /**
   * For each section, headers and footers are walked before the body, so their items come first in
   * the returned list. Each child of the document is cast to Section.
   */
  public List<ProcessingNodeModel> process(Document doc) throws XporterInterruptException {
    LOGGER.debug("Start pre-processing document.");

    for (Object node : doc.getChildNodes()) {
      for (final HeaderFooter headerFooter : ((Section) node).getHeadersFooters()) {
        this.iterateNode(headerFooter);
      }

      for (final Node section : ((Section) node).getBody()) {
        this.iterateNode(section);
      }
    }

    LOGGER.debug("End pre-processing document.");
    return processingItems;
  }

  public List<ProcessingNodeModel> process(ProcessingNodeModel pnm) {
    LOGGER.debug("Start pre-processing ProcessingNodeModel.");
    this.iterateNode(pnm.getNode());
    LOGGER.debug("End pre-processing ProcessingNodeModel.");
    return processingItems;
  }

  /**
   * Walks the model's own node, then each direct child's node, appending to the shared list and
   * stack in that order.
   */
  public List<ProcessingNodeModel> processNodeAndChildren(ProcessingNodeModel pnm) {
    LOGGER.debug("Start pre-processing node and children.");
    this.iterateNode(pnm.getNode());
    for (ProcessingNodeModel pNode : pnm.getChildren())
      this.iterateNode(pNode.getNode());
    LOGGER.debug("End pre-processing node and children.");
    return processingItems;
  }

  public void iterateNode(Node node) {
    LOGGER.debug("Start iterate node.");
    switch (node.getNodeType()) {
      case NodeType.TABLE:
        LOGGER.debug("<table>");
        this.processNode(node);

        // Table, row and cell are each pushed as parents before their contents and popped right
        // after them, so cell content nests under its cell, the cell under its row, and the row
        // under its table.
        for (final Row row : ((Table) node).getRows()) {
          this.processNode(row);
          LOGGER.debug("<row>");
          for (final Cell cell : row.getCells()) {
            this.processNode(cell);
            LOGGER.debug("<cell>");
            for (final Object cellNode : cell.getChildNodes()) {
              this.iterateNode((Node) cellNode);
            }
            LOGGER.debug("</cell>");
            this.removeLastParentNode();

          }
          LOGGER.debug("</row>");
          this.removeLastParentNode();
        }
        LOGGER.debug("</table>");
        this.removeLastParentNode();
        break;
      case NodeType.PARAGRAPH:
        boolean toProcess = true;
        // Shapes that have children and are neither charts nor OLE objects are walked instead of
        // the paragraph itself. The paragraph then gets no item of its own. The search is deep, but
        // only shapes whose nearest paragraph is this one are taken; nested shapes are reached
        // through their own outer shape.
        for (Node shapeNode : ((Paragraph) node).getChildNodes(NodeType.SHAPE, true).toArray()) {
          if (shapeNode.getAncestor(NodeType.PARAGRAPH) == node && ((Shape) shapeNode).getChildNodes().getCount() > 0 && !((Shape) shapeNode).hasChart() && null == ((Shape) shapeNode).getOleFormat()) {
            iterateNode(shapeNode);
            toProcess = false;
          }
        }
        if (toProcess)
          this.processNode(node);
        // Charts and OLE shapes are handled after the paragraph item exists. If that paragraph was
        // pushed as a parent, they land under it and it is popped afterwards. Shapes with no
        // children that are not charts or OLE objects are never visited.
        for (Node shapeNode : ((Paragraph) node).getChildNodes(NodeType.SHAPE, true).toArray()) {
          if (shapeNode.getAncestor(NodeType.PARAGRAPH) == node && (((Shape) shapeNode).hasChart() || null != ((Shape) shapeNode).getOleFormat())) {
            iterateNode(shapeNode);
          }
        }
        // The paragraph was pushed only when processNode found a chart or OLE shape in it; it is
        // popped only if it is still on top.
        if (toProcess && this.actualNode != null && this.actualNode.getNode() == node && this.actualNode.getStatement() == Statement.Paragraph)
          this.removeLastParentNode();
        break;
      case NodeType.SHAPE:
        LOGGER.debug("<shape>");
        // Stack size before the shape is handled, compared below to tell whether the shape left
        // itself pushed.
        int depth = this.stack.size();
        this.processNode(node);
        for (final Object shapeNode : ((Shape) node).getChildNodes()) {
          this.iterateNode((Node) shapeNode);
        }
        LOGGER.debug("</shape>");
        // A chart shape already pops itself inside processNode, so only a shape that is still
        // pushed is popped here.
        if (this.stack.size() > depth)
          this.removeLastParentNode();
        break;
      case NodeType.HEADER_FOOTER:
        for (final Object hfNode : ((HeaderFooter) node).getChildNodes()) {
          this.iterateNode((Node) hfNode);
        }
        break;
      default:
        LOGGER.debug("<other>");
        LOGGER.debug(node);
        LOGGER.debug("</other>");
    }
    LOGGER.debug("End iterate node.");
  }

  /**
   * Classifies one node and adds its item to the tree, pushing or popping the stack as the
   * statement needs. The tests run in order and the first match wins, so text matching several
   * patterns takes the earliest branch. Any node that is not a table, row, cell or shape and
   * matches no pattern is treated as a Paragraph.
   */
  public void processNode(Node node) {
    LOGGER.debug("Start pre-processing node.");
    // Trimmed text is what the pattern tests see; the section-break test below uses the raw text.
    String text = node.getText().trim();

    // Defaults used when the node has no enclosing section: one text column and no continuous
    // break.
    int sectionColumnsCount = 1;
    boolean hasSectionBreak = false;

    Section currSection = AsposeWordUtils.findSectionByNode(node);

    if (currSection != null) {
      sectionColumnsCount = currSection.getPageSetup().getTextColumns().getCount();
      LOGGER.debug(node.getText() + " -> " + sectionColumnsCount);

      // a continuous section break on the last paragraph of the section
      if (node.getText().contains(ControlChar.SECTION_BREAK) && currSection.getChildNodes(NodeType.PARAGRAPH, true).getCount() > 0
          && node.equals(currSection.getChildNodes(NodeType.PARAGRAPH, true).get(currSection.getChildNodes(NodeType.PARAGRAPH, true).getCount() - 1))) {
        // hasSectionBreak is set only when the node is the last paragraph of its section, holds a
        // section break character, and the next section starts continuously.
        Section nextSection = AsposeWordUtils.findNextSection(currSection);

        if (nextSection != null && nextSection.getPageSetup().getSectionStart() == SectionStart.CONTINUOUS) {
          hasSectionBreak = true;
        }
      }
    }

    if (this.isNodeType(node, NodeType.TABLE)) {
      addProcessingItem(new ProcessingNodeModel(Statement.Table, node, true, null, null, sectionColumnsCount, hasSectionBreak));
    } else if (this.isNodeType(node, NodeType.ROW)) {
      addProcessingItem(new ProcessingNodeModel(Statement.Row, node, true, null, null, sectionColumnsCount, hasSectionBreak));
    } else if (this.isNodeType(node, NodeType.CELL)) {
      addProcessingItem(new ProcessingNodeModel(Statement.Cell, node, true, null, null, sectionColumnsCount, hasSectionBreak));
    } else if (this.isNodeType(node, NodeType.SHAPE)) {
      // An Excel OLE object or a native chart becomes a Chart item with extracted data. It is
      // pushed by processExpression and popped at once, so it stays a leaf. Any other shape is
      // pushed as a Shape parent.
      if ((null != ((Shape) node).getOleFormat() && isProcessableExcelChar(((Shape) node).getOleFormat().getProgId())) || ((Shape) node).hasChart()) {
        this.processExpression(node, Statement.Chart, false, sectionColumnsCount, hasSectionBreak);
        this.removeLastParentNode();
      } else {
        addProcessingItem(new ProcessingNodeModel(Statement.Shape, node, true, null, null, sectionColumnsCount, hasSectionBreak));
      }
    } else if (PatternHelper.isForIssues(text) || PatternHelper.isForEntries(text)) {
      this.processExpression(node, Statement.ForIssues, false, sectionColumnsCount, hasSectionBreak);
    } else if (PatternHelper.isSameLineExpression(text)) {
      addProcessingItem(new ProcessingNodeModel(Statement.SameLineExpression, node, false, null, null, sectionColumnsCount, hasSectionBreak));
    } else if (PatternHelper.isIntentionalFor(text)) {
      this.processExpression(node, Statement.ForIssues, true, sectionColumnsCount, hasSectionBreak);
    } else if (PatternHelper.isFor(text)) {
      this.processExpression(node, Statement.For, false, sectionColumnsCount, hasSectionBreak);
    } else if (PatternHelper.isIf(text)) {
      this.processExpression(node, Statement.If, false, sectionColumnsCount, hasSectionBreak);
    } else if (PatternHelper.isEnd(text)) {
      ProcessingNodeModel pnm = new ProcessingNodeModel(Statement.End, node, false, null, null, sectionColumnsCount, hasSectionBreak);

      // Both markers are six characters long, so this just asks whether other text shares the
      // paragraph with the end marker. For example, "Done #{end}" has 11 characters, so the
      // leading "Done " is split off.
      if (text.trim().replaceAll("\r", "").length() > "#{end}".length() ||
          text.trim().replaceAll("\r", "").length() > "&{end}".length()) {
        correctIteration(node, text.contains("#{end}") ? "#{end}" : "&{end}", pnm);
      }

      addProcessingItem(pnm);
      // Closes the block opened by the matching for or if. Because addForFilter pushes a filter
      // item on top of its for, popping an IfForFilter also pops the for beneath it, so a single
      // end closes both.
      ProcessingNodeModel last = this.removeLastParentNode();
      if (last != null) {
        LOGGER.debug("</" + last.getStatement().toString().toLowerCase() + ">");

        if (last.getStatement() == Statement.IfForFilter) {
          ProcessingNodeModel iff = this.removeLastParentNode();
          LOGGER.debug("</" + iff.getStatement().toString().toLowerCase() + ">");
        }
      }
    } else {
        // The node is cast to Paragraph here. It becomes a parent when it holds any chart or OLE
        // shape at any depth, so iterateNode can nest those shapes under it.
        boolean hasChildren = false;

        for (Node shapeNode : ((Paragraph) node).getChildNodes(NodeType.SHAPE, true).toArray()) {
            if (((Shape) shapeNode).hasChart() || null != ((Shape) shapeNode).getOleFormat()) {
                hasChildren = true;
            }
        }
        addProcessingItem(new ProcessingNodeModel(Statement.Paragraph, node, Boolean.valueOf(hasChildren), null, null, sectionColumnsCount, hasSectionBreak));
        LOGGER.debug(text);
    }
    LOGGER.debug("End pre-processing node.");
  }

  public void addProcessingItem(ProcessingNodeModel pnm) {
    LOGGER.debug("Start addProcessingItem.");

    // With no open block the item goes to the top-level list; otherwise it becomes a child of the
    // current block.
    if (this.actualNode == null) {
      this.processingItems.add(pnm);
    } else {
      this.actualNode.addChild(pnm);
    }

    // Only parent items are pushed, and they become the target for the items that follow until
    // they are popped.
    if (pnm.isParentNode()) {
      this.stack.push(pnm);
      this.actualNode = pnm;
    }

    LOGGER.debug("End addProcessingItem.");
  }

  /**
   * Pops the innermost open block and resets actualNode to the new top, or to null when the stack
   * is empty. On an empty stack it returns null.
   */
  public ProcessingNodeModel removeLastParentNode() {
    LOGGER.debug("Start removeLastParentNode.");
    ProcessingNodeModel last = null;

    if (!this.stack.isEmpty()) {
      last = this.stack.pop();
    }

    if (this.stack.isEmpty()) {
      this.actualNode = null;
    } else {
      this.actualNode = this.stack.peek();
    }

    LOGGER.debug("End removeLastParentNode.");
    return last;
  }

  public boolean isNodeType(Node node, int type) {

    LOGGER.debug("Start isNodeType.");
    if (node.getNodeType() == type) {
      LOGGER.debug("End isNodeType.");
      return true;
    }

    LOGGER.debug("End isNodeType.");
    return false;
  }

  /**
   * Only a ForModel marked as a filter adds an item: an IfForFilter parent holding the filter
   * expression. Being pushed, it becomes the new top, so the loop body nests under the filter,
   * which sits under the for.
   */
  public void addForFilter(Node node, Object forData, int sectionColumnsCount, boolean hasSectionBreak) {
    LOGGER.debug("Start addForFilter.");
    if (forData instanceof ForModel && ((ForModel) forData).isFilter()) {
      IfModel ifModel = new IfModel();
      ifModel.setExpression(((ForModel) forData).getFilterExpression());
      ifModel.setForFilter(true);

      addProcessingItem(new ProcessingNodeModel(Statement.IfForFilter, node, ifModel, true, null, null, sectionColumnsCount, hasSectionBreak));
      LOGGER.debug("<" + Statement.IfForFilter.toString().toLowerCase() + ">");
    }
    LOGGER.debug("End addForFilter.");
  }

  /**
   * Extracts the statement data, builds a parent item and, for a for-model whose paragraph holds
   * more than the bare expression, splits the surrounding text out first. The item is then pushed,
   * followed by an optional filter item.
   */
  public void processExpression(Node node, Statement statement, Boolean ignore, int sectionColumnsCount, boolean hasSectionBreak) {
    LOGGER.debug("Start processExpression.");
    LOGGER.debug("<" + statement.toString().toLowerCase() + ">");
    Object data = this.patternProcessor.extractData(statement, node);
    ForModel forModel = null;
    ProcessingNodeModel pnm = new ProcessingNodeModel(statement, node, data, true, null, null, sectionColumnsCount, hasSectionBreak);

    if (null != data && data instanceof ForModel) {
      forModel = (ForModel) data;

      // Split-off prefix paragraphs are added before pnm is pushed, so they land in the enclosing
      // block, ahead of the for item.
      if (null != forModel.getOriginalExpression() && node.getText().trim().replaceAll("\r", "").length() > forModel.getOriginalExpression().length()) {
        correctIteration(node, forModel.getOriginalExpression(), pnm);
      }
    }

    if (ignore) {
      LOGGER.debug("This node was set to be ignored");
      pnm.setIgnoreNodeModel(ignore);
    }

    addProcessingItem(pnm);
    // Must run after addProcessingItem, so the filter item becomes a child of the for just pushed.
    addForFilter(node, data, sectionColumnsCount, hasSectionBreak);
    LOGGER.debug("End processExpression.");
  }

  /**
   * Returns the text between the end of the innermost open statement's pattern and start. For
   * example, with a pattern end of 10 and start 25, that is characters 10 to 24. It returns null
   * when no block is open. The top item's data must be a BaseModel.
   */
  public String getStringInsideOperation(int start, String nodeText) {
    LOGGER.debug("Start getStringInsideOperation.");

    if (!stack.isEmpty()) {
      ProcessingNodeModel last = stack.peek();
      int operationEnds = ((BaseModel) last.getStatementData()).getPatternData().getEnd(); // the end of the operation (#{for -> })
      LOGGER.debug("End getStringInsideOperation.");
      return nodeText.substring(operationEnds, start);
    }

    LOGGER.debug("End getStringInsideOperation.");
    return null;
  }

  /**
   * Separates text that shares a paragraph with a marker. The node text is split around the
   * escaped marker, so substring[0] is the text before it and substring[1] the text after. For "A
   * #{end} B", "A " moves to a new paragraph inserted before the node, " B" trimmed to "B" moves
   * to one after, and both are removed from the original through range replace. Failures are
   * logged and the paragraph is left as it is.
   */
  public void correctIteration(Node node, String text, ProcessingNodeModel pnm) {
    String[] substring = node.getText().split(MappingHelper.escapeMapping(text.trim()));

    // Carriage returns and form feeds are stripped on both sides, so paragraph and page marks do
    // not break the starts-with test.
    if (!node.getText().trim().replaceAll("\r", "").replaceAll("\f", "").startsWith(text.trim().replaceAll("\r", "").replaceAll("\f", ""))) {
      try {
        DocumentBuilder builder = new DocumentBuilder(docTemplate);
        builder.moveTo(node);
        Run run = new Run(docTemplate);
        run.setText(substring[0]);
        Paragraph paragraph = new Paragraph(node.getDocument());
        paragraph.appendChild(run);
        CompositeNode parent = node.getParentNode();

        if (parent != null) {
          parent.insertBefore(paragraph, node);
          node.getRange().replace(Pattern.compile(MappingHelper.escapeMapping(substring[0])), "");
          // The prefix paragraph becomes an item under the current parent. For an end marker this
          // happens before the pop, so it stays inside the closing block.
          addProcessingItem(new ProcessingNodeModel(Statement.Paragraph, paragraph, false, null, null, pnm.getSectionColumnsCount(), pnm.hasSectionBreak()));
          pnm.setPrefix(substring[0]);
        }
      } catch (Exception e) {
        LOGGER.error("Error seperating for model from previous text " + e.getMessage());
      }
    }

    if (!node.getText().trim().replaceAll("\r", "").replaceAll("\f", "").endsWith(text.trim().replaceAll("\r", "").replaceAll("\f", ""))) {
      try {
        DocumentBuilder builder = new DocumentBuilder(docTemplate);
        builder.moveTo(node);
        Run run = new Run(docTemplate);
        // The suffix run gets the text trimmed and without carriage returns or form feeds, while
        // setSuffix below stores the raw substring. Unlike the prefix, the suffix paragraph gets
        // no item of its own.
        run.setText(substring[1].trim().replaceAll("\r", "").replaceAll("\f", ""));
        Paragraph paragraph = new Paragraph(node.getDocument());
        paragraph.appendChild(run);
        CompositeNode parent = node.getParentNode();

        if (parent != null) {
          parent.insertAfter(paragraph, node);
          node.getRange().replace(Pattern.compile(MappingHelper.escapeMapping(substring[1].trim().replaceAll("\r", "").replaceAll("\f", ""))), "");
          pnm.setSuffix(substring[1]);
        }
      } catch (Exception e) {
        LOGGER.error("Error seperating for model from previous text " + e.getMessage());
      }
    }
  }

  /**
   * True only for the three Excel ProgIds listed; null or any other ProgId gives false, so that
   * OLE object is pushed as a plain Shape.
   */
  private static boolean isProcessableExcelChar(String progId) {
    if (null != progId) {
      if (progId.equals("Excel.Sheet.8")) {
        return true;
      }
      if (progId.equals("Excel.Chart.8")) {
        return true;
      }
      if (progId.equals("Excel.Sheet.12")) {
        return true;
      }
    }
    return false;
  }
}
