/*
 * Base for code-block callbacks, holding the context data, data list, shared variables and process
 * parameters that subclasses hand on to nested processors. It implements two cell-rectangle
 * replacements over a zone and copies a zone's template block directly beneath itself. There are
 * no setters, so these references are fixed at construction.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.callback;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.PasteOptions;
import com.aspose.cells.Range;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.Zone;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ASCodeBlockReplaceCallback extends ASSingleFieldBaseReplaceCallback {

  private List<Map<String, Object>> dataFromContext;
  private List<Map<String, Object>> data;
  /**
   * Handed to subclasses and nested processors through getSharedVariables, so values set there are
   * seen by every holder of this map.
   */
  private final Map<String, Object> sharedVariables;
  private ProcessParameters processParameters;

  
  
  public ASCodeBlockReplaceCallback(MappingManager mappingManager,
      List<Map<String, Object>> dataFromContext, List<Map<String, Object>> data, Map<String, Object> sharedVariables, ProcessParameters processParameters) {
    super(mappingManager);
    this.dataFromContext = dataFromContext;
    this.data = data;
    this.sharedVariables = sharedVariables;
    this.processParameters = processParameters;
  }


  /**
   * Covers rows yi to yf and columns xi to xf. A cell where the pattern matches anywhere gets
   * the mapping value of its text without the first two and last characters: "${Key}" looks up
   * "Key".
   */
  @Override
  protected void replaceAll(Worksheet sheet, Zone zone, MappingManager mappingManager, Pattern pattern) {
    for (int i = zone.getYi(); i <= zone.getYf(); i++) {
      for (int j = zone.getXi(); j <= zone.getXf(); j++) {
        Cell cell = sheet.getCells().get(i, j);
        if (cell.getValue() != null && cell.getValue() instanceof String) {
          String cellsValue = (String) cell.getValue();
          Matcher matcher = pattern.matcher(cellsValue);
          if (matcher.find()) {
            // The substring is taken from the whole cell text wherever the match occurred, so the
            // cell needs at least three characters.
            cell.setValue(mappingManager.getValue(cellsValue.substring(2, cellsValue.length()-1)));
          }
        }
      }
    }
  }

  
  @Override
  protected void replaceAll(Worksheet sheet, Zone zone, String oldValue, String newValue) {
    // Scans from one row above the zone, so yi 5 covers rows 4 through yf. String.replaceAll
    // treats oldValue as a regex and gives $ and \ special meaning in newValue.
    for (int i = zone.getYi() - 1; i <= zone.getYf(); i++) {
      for (int j = zone.getXi(); j <= zone.getXf(); j++) {
        Cell cell = sheet.getCells().get(i, j);
        if (cell.getValue() != null && cell.getValue() instanceof String) {
          String cellsValue = (String) cell.getValue();
          cell.setValue(cellsValue.replaceAll(oldValue, newValue));
        }
      }
    }
  }
  
  protected void copyTemplate(Cells cells, int yI, int xI, Zone zone) throws Exception {
    // Source is the zone-sized block whose top-left corner is (yI, xI).
    Range rangeFrom = cells.createRange(yI, xI, zone.getHeight(), zone.getWidth());
    // Target starts right below the source with the same size, so yI 10 and height 3 copy rows
    // 10-12 onto rows 13-15.
    Range rangeToInsert = cells.createRange(yI + zone.getHeight(), xI, rangeFrom.getRowCount(), rangeFrom.getColumnCount());

    PasteOptions opts = new PasteOptions();
    opts.setPasteType(0);
    rangeToInsert.copy(rangeFrom, opts);
  }


  public List<Map<String, Object>> getDataFromContext() {
    return this.dataFromContext;
  }
  
  public List<Map<String, Object>> getData() {
    return this.data;
  }


  public Map<String, Object> getSharedVariables() {
    return this.sharedVariables;
  }


  public ProcessParameters getProcessParameters() {
    return this.processParameters;
  }

}
