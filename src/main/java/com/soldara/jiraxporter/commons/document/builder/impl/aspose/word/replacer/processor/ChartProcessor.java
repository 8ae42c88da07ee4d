/*
 * Turns a chart statement node holding an embedded Excel OLE object into a processed copy. The
 * embedded workbook is saved to bytes, filled with export data through AsposeExcelConverter,
 * rendered to an image and reinserted as a new "Excel.Sheet.12" OLE object. Data comes from the
 * shared DataProcessingModel and is narrowed to the list containing the current field row unless a
 * worksheet has static iterations. Iterator and local variables are added to the first row of each
 * list. Unsupported nodes and any exception fall back to a deep clone of the original node, and on
 * every path the new children go to DocumentProcessor and the node is queued for removal.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.cells.Range;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.Node;
import com.aspose.words.Shape;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.AsposeExcelConverter;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.AsposeWorksheetConverter;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils.AsposeExcelUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ChartModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.Statement;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class ChartProcessor implements IStatementProcessor {

  private static final Logger LOGGER = Logger.getLogger(ChartProcessor.class);

  private DataProcessingModel dataProcessing;

  private DocumentProcessor docProcessor;

  /**
   * Instantiates a new chart processor.
   *
   * @param docProcessor the doc processor
   * @param dataProcessing the data processing
   */
  public ChartProcessor(DocumentProcessor docProcessor, DataProcessingModel dataProcessing) {
    this.docProcessor = docProcessor;
    this.dataProcessing = dataProcessing;
  }

  @Override
  public void process(ProcessingNodeModel pnm, ExportProgressInfo epi) {
    LOGGER.debug("Start Chart processing.");
    ChartModel chartModel = (ChartModel) pnm.getStatementData();
    // Only OLE-embedded charts with one of three Excel ProgIds are filled; any other chart is
    // copied through unchanged.
    if (chartModel.isOleFormat()) {
      if (!"Excel.Sheet.8".equals(chartModel.getProgId())
          && !"Excel.Sheet.12".equals(chartModel.getProgId())
          && !"Excel.Chart.8".equals(chartModel.getProgId())) {
        LOGGER.warn("Unsupported OleFormat");
        pnm.addNewChild(pnm.deepClone());
      } else {
        try {
          // The OLE payload is written to memory so Aspose Cells can open it as a workbook.
          ByteArrayOutputStream outStream = new ByteArrayOutputStream();
          ((Shape) pnm.getNode()).getOleFormat().save(outStream);
          Workbook workbook = new Workbook(new ByteArrayInputStream(outStream.toByteArray()));
          Map<String, List<Map<String, Object>>> data = new HashMap<String, List<Map<String, Object>>>();
          // If any worksheet's display range has static iterations, the whole data set is kept;
          // otherwise only the first list holding a row equal to the current fields is used.
          boolean hasForIssues = false;
          Iterator<Worksheet> iterator = workbook.getWorksheets().iterator();
          while (iterator.hasNext()) {
            Worksheet currWorksheet = iterator.next();
            Range curRange = currWorksheet.getCells().getMaxDisplayRange();
            if (AsposeWorksheetConverter.hasStaticIterations(curRange)) {
              hasForIssues = true;
            }
          }
          if (!hasForIssues) {
            // Example: with data {A:[r1], B:[r2, f]} and fields equal to f, A is skipped, B is
            // put, and the outer loop then stops, so data holds only B.
            for (String key : dataProcessing.getData().keySet()) {
              for (Map<String, Object> mappings : dataProcessing.getData().get(key)) {
                if (mappings.equals(dataProcessing.getFields())) {
                  data.put(key, dataProcessing.getData().get(key));
                  break;
                }
              }
              if (data.size() > 0) {
                break;
              }
            }
          } else {
            data.putAll(dataProcessing.getData());
          }
          // When no list contains a row equal to the current fields, all data is used instead.
          if (data.size() == 0) {
            data.putAll(dataProcessing.getData());
          }
          // The lists and their first rows are copied so the chart's own values stay local.
          for (String key : data.keySet()) {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(data.get(key));
            if (!rows.isEmpty()) {
              rows.set(0, new LinkedHashMap<String, Object>(rows.get(0)));
            }
            data.put(key, rows);
          }
          // Inside a for loop, each workbook mapping naming an iterator variable in brackets is
          // resolved by swapping in the iterated value and looking that name up in the current
          // fields. For example, with iterator "i" bound to "issue1", "[i].summary" is looked up
          // as "[issue1].summary". The result is stored under the original mapping in the first
          // row of every list.
          if (dataProcessing.isInFor()) {
            List<String> excelUsedMappings = AsposeExcelUtils.getUsedMappings(workbook, false);
            Iterator it = dataProcessing.getIteratorVars().entrySet().iterator();
            while (it.hasNext()) {
              Map.Entry pair = (Map.Entry) it.next();
              for (String excelUsedMapping : excelUsedMappings) {
                if (excelUsedMapping.contains("[" + pair.getKey() + "]")) {
                  String processedExcelUsedMapping =
                      excelUsedMapping
                      .replace("[" + pair.getKey() + "]", "[" + pair.getValue() + "]");
                  Object value = dataProcessing.getFields().get(processedExcelUsedMapping);
                    for (String key : data.keySet()) {
                      data.get(key).get(0).put(excelUsedMapping, value);
                    }
                }
              }
            }
          }

          // Local variables go in last, so they overwrite same-named keys set above in the first
          // row.
          for (String key : data.keySet()) {
            data.get(key).get(0).putAll(dataProcessing.getLocalVars());
          }
          AsposeExcelConverter asposeExcelConver =
              new AsposeExcelConverter(
                  workbook, dataProcessing.getComponentContainer(), data,
                  dataProcessing.getComponentContainer().getDocumentFormatManager(),
                  "xlsx", "xlsx", false, dataProcessing.getComponentContainer().getProperties());
          // convert returns the filled workbook bytes, and those bytes are rendered to the image
          // used as the OLE object's preview.
          byte[] processedWorkbook = asposeExcelConver.convert(docProcessor.getProcessParameters());
          byte[] chartImage = asposeExcelConver.converChartToImage(processedWorkbook);
          BufferedImage chartBufferedImage = ImageIO.read(new ByteArrayInputStream(chartImage));
          // A fresh Document and builder only supply the new node; passing false to
          // insertOleObject embeds the workbook rather than linking it.
          Document document = new Document();
          DocumentBuilder builder = new DocumentBuilder(document);
            Node node =
                builder.insertOleObject(
                    new ByteArrayInputStream(processedWorkbook),
                    "Excel.Sheet.12", false, chartBufferedImage);
            // Inside for-issues, for or if blocks, the original node model is marked to be
            // ignored.
            if (dataProcessing.isInForIssues() || dataProcessing.isInFor() || dataProcessing.isInIf()) {
            pnm.setIgnoreNodeModel(true);
          }
            // The new child carries a ChartModel marked processed, plus the original node's
            // section column count and section break flag.
            ChartModel chartModelProcessed = new ChartModel();
            chartModelProcessed.setProcessed(true);
            pnm.addNewChild(new ProcessingNodeModel(Statement.Chart,
                    node, chartModelProcessed, true, null, null, pnm.getSectionColumnsCount(), pnm.hasSectionBreak()));
        } catch (Exception e) {
          // Any failure while reading, filling or rendering keeps a clone of the original node.
          LOGGER.error("ERROR", e);
          pnm.addNewChild(pnm.deepClone());
        }
      }
    } else {
      LOGGER.warn("Unsupported Chart type.");
      pnm.addNewChild(pnm.deepClone());
    }

    // Runs on every path, after exactly one new child has been added.
    this.docProcessor.addNewProcessedChildren(pnm);
    this.docProcessor.addNodeAndChildrenToRemove(pnm);
    LOGGER.debug("End Chart processing.");
  }


}
