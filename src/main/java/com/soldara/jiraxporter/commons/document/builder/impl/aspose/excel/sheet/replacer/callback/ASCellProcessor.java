/*
 * Expands the template markup held in one worksheet cell, choosing a path from the cell's text. A
 * break or continue marker first sets flags on the shared ProcessParameters. If the cell holds
 * both an opener and its end marker, the whole text is rendered through the Word-based
 * XporterProcessor in a temporary document and written back. Otherwise, &{for issues or &{for
 * entries openers become dynamic zones run by DynamicZoneProcessor, and #{for and #{if openers
 * become vertical zones run through AsposeZoneBuilder with iteration or conditional callbacks. Any
 * other text is scanned for placeholders, each handled by a FieldProcessor that writes into the
 * cell.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.callback;

import com.aspose.cells.Cell;
import com.aspose.cells.Worksheet;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterEngineConstants;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.AsposeWorksheetConverter;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.AsposeZoneBuilder;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.DynamicZoneProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.ZoneProcessed;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.ZoneProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.FieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.JavascriptMappingFieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.LinkFunctionFieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.SingleFieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.lookup.ProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.ConditionalZone;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.DynamicZone;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.Zone;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils.IterationMode;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.PatternHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.WordIterationHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor.XporterProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.EnvironmentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class will process a cell
 */
public class ASCellProcessor extends ASCodeBlockReplaceCallback implements ASCallback {

  private static final Logger LOGGER = Logger.getLogger(ASCellProcessor.class);

  /**
   * Drops the first six characters of an #{if cell, and the last two are cut separately, so "#{if
   * (a)}" yields the condition "a".
   */
  private static final int START_POSITION = 6;

  private Cell cell;
  /**
   * Row and column of the cell, used as the top-left corner of any zone opened from it.
   */
  private int row;
  private int column;

  /**
   * Keeps the cell and its coordinates here and passes the shared data to the base class.
   */
  public ASCellProcessor(MappingManager mappingManager,
      List<Map<String, Object>> dataFromContext, List<Map<String, Object>> data, Map<String, Object> sharedVariables, Cell cell,
      int row, int column, ProcessParameters processParameters) {
    super(mappingManager, dataFromContext, data, sharedVariables, processParameters);
    this.cell = cell;
    this.row = row;
    this.column = column;
  }

  @Override
  public ZoneProcessed process(Worksheet sheet, ComponentContainer componentContainer, Zone zone,
                               ExportProgressInfo epi) throws Exception {
    // Stays null for non-string cells, pivot-table cells, blank text and the inline-render branch,
    // which all end with a single-field result at the end.
    ZoneProcessed processedZone = null;
    // Only string values outside pivot tables are examined, so numbers and other values pass
    // through untouched.
    if ((cell.getValue() != null) && (cell.getValue() instanceof String) && (!AsposeWorksheetConverter.isInsidePivotTable(sheet, cell))) {
      AsposeZoneBuilder asBuilder = new AsposeZoneBuilder(sheet, componentContainer);
      ProcessorLookup processorLookup = new ProcessorLookup();
      String cellValue = (String) cell.getValue();

      // Checked before dispatch, so the flag is set even when the cell also holds other markup. If
      // both markers appear, only break is recorded. The stored row is one less than
      // cell.getRow(), so a cell in row 10 records 9.
      if (cellValue.contains("#{break}")) {
        getProcessParameters().setIsToBreak(true);
        getProcessParameters().setBreakContinueRow(cell.getRow() - 1);
      } else if (cellValue.contains("#{continue}")) {
        getProcessParameters().setBreakContinueRow(cell.getRow() - 1);
        getProcessParameters().setIsToForContinue(true);
      }
      ZoneProcessor zoneProcessor = null;
      FieldProcessor fieldProcessor = null;
      // Only consulted in the ignored-zone branch, after every other opener test has failed.
      boolean isIntentionalFor = PatternHelper.isIntentionalFor(cellValue);

      // Each flag needs the opener and its end marker in the same cell; any of them sends the
      // whole text to inline rendering instead of building a sheet zone.
      boolean checkIssues = cellValue.contains("&{for issues") && cellValue.contains("&{end}");
      boolean checkHashtag = cellValue.contains("#{for") && cellValue.contains("#{end}");
      boolean checkIfPrefixHashtagTerminator = cellValue.contains("#{if") && cellValue.contains("#{end}");
      // Whitespace-only strings skip all processing.
      if ((cellValue != null) && (!"".equals(cellValue.trim()))) {
        if (checkIssues || checkHashtag || checkIfPrefixHashtagTerminator) {
          // Wraps the current issue's map as a one-element list, so the Word processor renders the
          // text against that issue alone.
          List<Map<String, Object>> issueListTemp = new ArrayList<>();
          issueListTemp.add(getMappingManager().getIssueMap());

          Document tempDoc = new Document();
          DocumentBuilder tempBuilder = new DocumentBuilder(tempDoc);
          tempBuilder.write(cellValue);

          DataProcessingModel dataProcessing =
              new DataProcessingModel(EnvironmentType.Tests);
          XporterProcessor xporter = new XporterProcessor(issueListTemp,
              WordIterationHelper.iterationDefinition(), componentContainer);

          // Shares this callback's ProcessParameters, so flags the Word processor sets are seen by
          // later cells.
          Document resultDoc = xporter.process(tempDoc, super.getProcessParameters(), dataProcessing);
          // Aspose.Words text ends paragraphs with \r and sections with \f; the form feeds are
          // dropped and paragraph breaks become cell line breaks.
          cell.setValue(resultDoc.getText().replaceAll("\f", "").replaceAll("\r", "\n"));
        } else if (PatternHelper.isForIssues(cellValue) || PatternHelper.isForEntries(cellValue)) {
          // The opener is passed as an escaped regex chosen by kind, with &{end} as the closing
          // marker.
          Zone newZone = AsposeWorksheetConverter.retrieveDynamicZone(
              sheet, row, column,
              (PatternHelper.isForIssues(cellValue) ? "\\&\\{for issues" : "\\&\\{for entries"),
              "&{end}");
          zoneProcessor = new DynamicZoneProcessor(sheet, newZone,
              super.getDataFromContext(),
              componentContainer,
              super.getSharedVariables(),
              super.getData(),
              getProcessParameters(),
              epi);
          processedZone = zoneProcessor.process();
        } else if (cellValue.startsWith("#{for")) {
          // When merged, the end column is the start column plus the merged column count, so
          // column 2 merged over 3 columns gives 5.
          Zone newZone =
              new DynamicZone(column, row,
                  cell.isMerged() ? column + cell.getMergedRange().getColumnCount() : column,
                  IterationMode.VERTICAL,
                  cellValue);

          // Locates the matching #{end} for the zone before the builder processes it, with the
          // escaped #{for opener passed alongside.
          AsposeWorksheetConverter.findEndCodeBlock(sheet, newZone, "\\#\\{for", "#{end}");
          processedZone = asBuilder.process(new ASIterationReplaceCallback(
              super.getMappingManager(),
              super.getDataFromContext(), super.getData(), super.getSharedVariables(), getProcessParameters()),
              newZone, epi);
        } else if (cellValue.startsWith("#{if")) {
          // The condition text is sliced from the cell using START_POSITION and the two trailing
          // characters.
          Zone newZone =
              new ConditionalZone(column, row,
                  cell.isMerged() ? column + cell.getMergedRange().getColumnCount() : column,
                  IterationMode.VERTICAL,
                  cellValue.substring(START_POSITION, cellValue.length() - 2));

          // No opener pattern is given here, unlike the #{for case.
          AsposeWorksheetConverter.findEndCodeBlock(
              sheet, newZone, null, "#{end}");
          processedZone = asBuilder
              .process(
                  new ASConditionalReplaceCallback(getMappingManager(), getDataFromContext(), getData(),
                      getSharedVariables(), getProcessParameters()),
                  newZone, epi);
        } else if (isIntentionalFor) {
          // Still finds the block's extent so the caller can step over it: totalRows is yf minus
          // the start row plus DEF_ROWS_COUNT, e.g. row 4 and yf 9 give 5 plus that constant.
          LOGGER.debug("Wrong for block. This zone will be ignored!");
          // Pattern.quote makes the cell's own text match literally as the opener.
          Zone newZone = AsposeWorksheetConverter.retrieveDynamicZone(sheet, row, column,
              Pattern.quote(cellValue), "&{end}");

          AsposeWorksheetConverter.findEndCodeBlock(
              sheet, newZone, null, "&{end}");

          processedZone = ZoneProcessed.create(newZone.getYf()-row+XporterEngineConstants.DEF_ROWS_COUNT.intValue());
          processedZone.setIgnoreZone(true);
        } else {
          processedZone = ZoneProcessed.createSingleFieldZone();
          // Counts placeholder matches only: ${set(...)} forms, %{...} and ${...} fields, and
          // break or continue markers.
          Matcher fieldsMatcher = Pattern.compile("((\\$\\{set\\(([a-zA-Z]|[0-9])+,(\\%\\{|\\$\\{)?.+?(\\)\\}\\)\\}|\\)\\}))|(\\%\\{(.*)\\})|(\\$\\{[a-zA-z0-9]*:\\s*[a-zA-z0-9\\s.-_:;]*\\})|(\\$\\{\\s*\\w+\\s*(\\(.*\\))?\\s*:.*\\})|(\\$\\{(.*?)\\})|\\%\\{([^\\$\\{\\}]*(\\$)*(\\{([^\\{\\}]+)\\})*[^\\$\\{\\}]*)+\\})|\\#\\{break\\}|\\#\\{continue\\}").matcher(cell.getValue().toString());
          int count = 0;
          while (fieldsMatcher.find()) {
            count++;
          }
          LOGGER.debug("Cell value: " + cell.getValue());
          // Fast path when the whole cell is exactly one placeholder, e.g. "${Summary}". Text like
          // "Title: ${Summary}" does not start with a placeholder and goes to the loop below.
          if (count == 1 && (cell.getValue().toString().startsWith("${") || cell.getValue().toString().startsWith("%{")) && cell.getValue().toString().endsWith("}")) {
        	  
            // Order matters: function syntax is tested first, so a link or nested %{ form that
            // getFunction recognises goes to the lookup instead of the dedicated processors.
            FunctionField f = XporterBuilderUtils.getFunction(cell.getValue().toString());
            if (f != null) {
              fieldProcessor = processorLookup.lookup(cell.getValue().toString(), sheet, cell,
                  componentContainer, super.getMappingManager());
            } else if (cell.getValue().toString().startsWith("${link:")) {
              fieldProcessor = new LinkFunctionFieldProcessor(cell.getValue().toString(), sheet, cell, componentContainer, getMappingManager(),
                      new MappingProcessorLookup());
            } else if (cell.getValue().toString().startsWith("${%{")) {
              fieldProcessor = new JavascriptMappingFieldProcessor(cell.getValue().toString(), sheet, cell, componentContainer, super.getMappingManager(),
                  new MappingProcessorLookup(), null);
            } else {
              fieldProcessor = new SingleFieldProcessor(cell.getValue().toString(), sheet, cell, componentContainer, super.getMappingManager(), new MappingProcessorLookup());
            }
            // The processor writes its result into the cell, replacing the placeholder text.
            fieldProcessor.execute();
            LOGGER.debug("Cell " + cell.getName() + " value: " + cell.getValue());
          } else {
            // A fresh matcher is needed because counting consumed the first one. It runs over the
            // text as it was before any replacement, while each processor edits the cell in turn.
            fieldsMatcher = Pattern.compile("((\\$\\{set\\(([a-zA-Z]|[0-9])+,(\\%\\{|\\$\\{)?.+?(\\)\\}\\)\\}|\\)\\}))|(\\%\\{(.*)\\})|(\\$\\{[a-zA-z0-9]*:\\s*[a-zA-z0-9\\s.-_:;]*\\})|(\\$\\{\\s*\\w+\\s*(\\(.*\\))?\\s*:.*\\})|(\\$\\{(.*?)\\})|\\%\\{([^\\$\\{\\}]*(\\$)*(\\{([^\\{\\}]+)\\})*[^\\$\\{\\}]*)+\\})|\\#\\{break\\}|\\#\\{continue\\}").matcher(cell.getValue().toString());
            while (fieldsMatcher.find()) {
              LOGGER.debug("Processing field: " + fieldsMatcher.group());
              fieldProcessor = processorLookup.lookup(fieldsMatcher.group(), sheet, cell, componentContainer, super.getMappingManager());
              fieldProcessor.execute();
              LOGGER.debug("Cell " + cell.getName() + " value: " + cell.getValue());
            }
          }
        }
      }
    }
    // Guarantees callers always get a result; the fallback reports a single field with no row
    // changes.
    if (processedZone == null) {
      processedZone = ZoneProcessed.createSingleFieldZone();
    }
    return processedZone;
  }

}
