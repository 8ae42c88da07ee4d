/*
 * Turns a Structure forest into nested maps for document generation, and separately into a flat
 * list of issues. loadData walks the rows in forest order: each top-level row becomes an entry,
 * and loadChildren recursively consumes the rows beneath it, returning the last index used so that
 * the outer loop resumes at the next top-level row. Row fields come from one bulk attribute fetch
 * made up front. Children are flattened into their parent under indexed "Children[i]." keys.
 */
package com.soldara.jiraxporter.integration.structure;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.VersionedRowValues;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;
import com.atlassian.jira.issue.Issue;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.XporterJIRAIssueMappingLoader;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.XporterExecutionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ForestAccessor {

  private static final Logger LOGGER = Logger.getLogger(ForestAccessor.class);

  private ForestSource               forestSource;

  private ForestSpec                 forestSpec;

  private String                     structureName;

  /**
   * The display name is looked up once here and written into every entry that loadRowData builds;
   * it is null when Structure is unavailable.
   */
  public ForestAccessor(ForestSource forestSource, ForestSpec forestSpec) {
    setForestSource(forestSource);
    setForestSpec(forestSpec);
    String structureName = StructureAccessor.getStructureName(forestSpec);
    setStructureName(structureName);
  }

  public ForestSource getForestSource() {
    return forestSource;
  }

  public void setForestSource(ForestSource forestSource) {
    this.forestSource = forestSource;
  }

  public ForestSpec getForestSpec() {
    return forestSpec;
  }

  public void setForestSpec(ForestSpec forestSpec) {
    this.forestSpec = forestSpec;
  }

  public String getStructureName() {
    return structureName;
  }

  public void setStructureName(String structureName) {
    this.structureName = structureName;
  }

  /**
   * Puts the list of top-level entries into issueMapping under the STRUCTURE_REPORT key, replacing
   * any earlier value there.
   */
  public void loadData(final XporterJIRAIssueMappingLoader xporterJIRAIssueMappingLoader, List<String> usedMappings,
      Map<String, List<Map<String, Object>>> issueMapping) {
    List<Map<String, Object>> structureData = new LinkedList<Map<String, Object>>();
    // Row indices and depths below all refer to this latest forest snapshot.
    Forest forest = forestSource.getLatest().getForest();
    int forestSize = forest.size();
    // All attributes for every row are fetched in a single call rather than one call per row.
    VersionedRowValues values = loadAllAttributeValues();
    for (int rowIndex = 0; rowIndex < forestSize; rowIndex++) {
      Map<String, Object> structureEntry = new HashMap<String, Object>();
      // A null row makes loadRowData fail inside its try and return false, so the row is dropped.
      StructureRow structureRow = StructureAccessor.getStructureRow(forest.getRow(rowIndex));
      boolean toAdd = loadRowData(xporterJIRAIssueMappingLoader, usedMappings, structureRow, structureEntry, values);
      // Jumps to this row's last descendant so the loop increment lands on the next top-level row.
      // This also happens when the row itself is skipped, so its children are dropped with it
      // instead of being read as top-level rows.
      rowIndex = loadChildren(xporterJIRAIssueMappingLoader, usedMappings, forest, rowIndex, 0, structureEntry, values);
      if (toAdd) {
        structureData.add(structureEntry);
      }
    }
    issueMapping.put(XporterExecutionContext.STRUCTURE_REPORT.toString(), structureData);
  }

  // Returns the index of the last row consumed as a descendant of the parent row.
  private int loadChildren(XporterJIRAIssueMappingLoader xporterJIRAIssueMappingLoader, List<String> usedMappings, Forest forest,
      int parentIndex, int parentDepth, Map<String, Object> parentStructureEntry, VersionedRowValues values) {

    // Children are collected in forest order, which becomes their Children[i] index.
    List<Map<String, Object>> structureEntryChildren = new LinkedList<Map<String, Object>>();

    int forestSize = forest.size();
    final int childrenDepth = parentDepth + 1;
    int currentIndex = parentIndex + 1;
    int currentRowDepth = parentDepth;
    // Example with depths [0,1,2,1,0]: for row 0, this frame takes row 1, whose recursive call
    // takes row 2 and returns 2. The increment moves to row 3, also at depth 1, which is taken as
    // a second child and returns 3. Row 4 has depth 0, so the loop breaks with currentIndex 4 and
    // the method returns 3.
    for (; currentIndex < forestSize && currentRowDepth >= parentDepth; currentIndex++) {
      currentRowDepth = forest.getDepth(currentIndex);
      // A row that is not exactly one level deeper ends the run of children, because a sibling or
      // ancestor of the parent marks the end of its subtree.
      if (currentRowDepth != childrenDepth) {
        break;
      }
      Map<String, Object> childEntry = new HashMap<String, Object>();
      StructureRow structureRow = StructureAccessor.getStructureRow(forest.getRow(currentIndex));
      boolean toAdd = loadRowData(xporterJIRAIssueMappingLoader, usedMappings, structureRow, childEntry, values);
      // The recursive call returns its last consumed index, and the for-loop increment then steps
      // past that subtree.
      currentIndex = loadChildren(xporterJIRAIssueMappingLoader, usedMappings, forest, currentIndex, currentRowDepth, childEntry, values);
      if (toAdd) {
        structureEntryChildren.add(childEntry);
      }
    }

    transformToXporterIterations(parentStructureEntry, structureEntryChildren);

    // The loop stops one past the last child subtree, either on the breaking row or at forestSize,
    // so stepping back gives the last consumed row; with no children this returns parentIndex.
    currentIndex--;
    return currentIndex;
  }

  /**
   * Example: a second child's Key becomes Children[1].Key. A child's map already holds its own
   * flattened children, so a grandchild's Key appears as Children[0].Children[0].Key.
   * ChildrenCount counts only kept children, so skipped rows leave no gaps in the indices.
   */
  private void transformToXporterIterations(Map<String, Object> parentStructureEntry, List<Map<String, Object>> structureEntryChildren) {
    int index = 0;
    for (Map<String, Object> child : structureEntryChildren) {
      for (String childKey : child.keySet()) {
        parentStructureEntry.put("Children[" + index + "]." + childKey, child.get(childKey));
      }
      index++;
    }
    parentStructureEntry.put("ChildrenCount", structureEntryChildren.size());
  }

  /**
   * Fills one row's entry and reports whether to keep it. Generator and loop-marker rows, and any
   * exception (for example from null values or a null row), return false. Structure rows and
   * unknown item types only log a warning; they are still kept with their basic attributes and no
   * DataType.
   */
  private boolean loadRowData(XporterJIRAIssueMappingLoader xporterJIRAIssueMappingLoader, List<String> usedMappings,
      StructureRow structureRow, Map<String, Object> currentStructureEntry, VersionedRowValues values) {

    try {
      ItemIdentity itemId = structureRow.getItemId();

      if (CoreIdentities.isGenerator(itemId) || CoreIdentities.isLoopMarker(itemId)) {
        LOGGER.warn("Can't process this dynamic " + (CoreIdentities.isGenerator(itemId) ? "'Generator'" : "'LoopMarker'"));
        return false;
      }

      currentStructureEntry.put("Id", values.get(structureRow.getRowId(), CoreAttributeSpecs.ID));
      currentStructureEntry.put("StructureName", structureName);
      currentStructureEntry.put("Key", values.get(structureRow.getRowId(), CoreAttributeSpecs.KEY));
      // Name and Summary both take the summary attribute.
      currentStructureEntry.put("Name", values.get(structureRow.getRowId(), CoreAttributeSpecs.SUMMARY));
      currentStructureEntry.put("Summary", values.get(structureRow.getRowId(), CoreAttributeSpecs.SUMMARY));
      currentStructureEntry.put("Description", values.get(structureRow.getRowId(), CoreAttributeSpecs.DESCRIPTION));
      currentStructureEntry.put("URL", values.get(structureRow.getRowId(), CoreAttributeSpecs.URL));

      // Wraps this entry object as the only element of a one-list map, so the loader receives it
      // in the same shape as issueMapping.
      Map<String, List<Map<String, Object>>> tempMap = new HashMap<String, List<Map<String, Object>>>();
      List<Map<String, Object>> issues = new LinkedList<Map<String, Object>>();
      tempMap.put("temp", issues);
      issues.add(currentStructureEntry);

      List<String> issueKeys = new LinkedList<String>();
      if (CoreIdentities.isIssue(itemId)) {
        currentStructureEntry.put("DataType", "Issue");
        // Only issue rows give the loader a real issue key.
        final String issueKey = (String) values.get(structureRow.getRowId(), CoreAttributeSpecs.KEY);
        issueKeys.add(issueKey);
        xporterJIRAIssueMappingLoader.loadMapping(issueKeys, usedMappings, tempMap);
      } else if (CoreIdentities.isComponent(itemId)) {
        currentStructureEntry.put("DataType", "Component");
        // Every non-issue type passes the same fixed key, StructureForestRow, rather than a key of
        // its own.
        issueKeys.add("StructureForestRow");
        xporterJIRAIssueMappingLoader.loadMapping(issueKeys, usedMappings, tempMap);
      } else if (CoreIdentities.isProject(itemId)) {
        currentStructureEntry.put("DataType", "Project");
        issueKeys.add("StructureForestRow");
        xporterJIRAIssueMappingLoader.loadMapping(issueKeys, usedMappings, tempMap);
      } else if (CoreIdentities.isStructure(itemId)) {
        LOGGER.warn("Can't process this structure row.");
      } else if (CoreIdentities.isVersion(itemId)) {
        currentStructureEntry.put("DataType", "Version");
        issueKeys.add("StructureForestRow");
        xporterJIRAIssueMappingLoader.loadMapping(issueKeys, usedMappings, tempMap);
      } else if ("com.almworks.jira.structure:type-folder".equals(itemId.getItemType())) {
        currentStructureEntry.put("DataType", "Folder");
        issueKeys.add("StructureForestRow");
        xporterJIRAIssueMappingLoader.loadMapping(issueKeys, usedMappings, tempMap);
      } else if ("com.almworks.jira.structure:type-sprint".equals(itemId.getItemType())) {
        currentStructureEntry.put("DataType", "Sprint");
        issueKeys.add("StructureForestRow");
        xporterJIRAIssueMappingLoader.loadMapping(issueKeys, usedMappings, tempMap);
      } else if ("com.almworks.jira.structure:type-issuetype".equals(itemId.getItemType())) {
        currentStructureEntry.put("DataType", "IssueType");
        issueKeys.add("StructureForestRow");
        xporterJIRAIssueMappingLoader.loadMapping(issueKeys, usedMappings, tempMap);
      } else if ("com.almworks.jira.structure:type-priority".equals(itemId.getItemType())) {
        currentStructureEntry.put("DataType", "Priority");
        issueKeys.add("StructureForestRow");
        xporterJIRAIssueMappingLoader.loadMapping(issueKeys, usedMappings, tempMap);
      } else if ("com.almworks.jira.structure:type-user".equals(itemId.getItemType())) {
        currentStructureEntry.put("DataType", "User");
        issueKeys.add("StructureForestRow");
        xporterJIRAIssueMappingLoader.loadMapping(issueKeys, usedMappings, tempMap);
      } else if ("com.almworks.jira.structure:type-status".equals(itemId.getItemType())) {
        currentStructureEntry.put("DataType", "Status");
        issueKeys.add("StructureForestRow");
        xporterJIRAIssueMappingLoader.loadMapping(issueKeys, usedMappings, tempMap);
      } else if ("com.almworks.jira.structure:type-resolution".equals(itemId.getItemType())) {
        currentStructureEntry.put("DataType", "Resolution");
        issueKeys.add("StructureForestRow");
        xporterJIRAIssueMappingLoader.loadMapping(issueKeys, usedMappings, tempMap);
      } else if ("com.almworks.jira.structure:type-label".equals(itemId.getItemType())) {
        currentStructureEntry.put("DataType", "Label");
        issueKeys.add("StructureForestRow");
        xporterJIRAIssueMappingLoader.loadMapping(issueKeys, usedMappings, tempMap);
      } else if ("com.almworks.jira.structure:type-group".equals(itemId.getItemType())) {
        currentStructureEntry.put("DataType", "Group");
        issueKeys.add("StructureForestRow");
        xporterJIRAIssueMappingLoader.loadMapping(issueKeys, usedMappings, tempMap);
      } else {
        LOGGER.warn("Unknown itemType: " + itemId.getItemType());
      }
    } catch (Exception ex) {
      LOGGER.error("Error processing structure row data", ex);
      return false;
    }
    return true;
  }

  /**
   * Values are later read by row id. If this returns null, every loadRowData call fails inside its
   * try and no rows are added.
   */
  private VersionedRowValues loadAllAttributeValues() {
    List<AttributeSpec<?>> attributeSet = new ArrayList<AttributeSpec<?>>();
    attributeSet.add(CoreAttributeSpecs.ID);
    attributeSet.add(CoreAttributeSpecs.KEY);
    attributeSet.add(CoreAttributeSpecs.SUMMARY);
    attributeSet.add(CoreAttributeSpecs.DESCRIPTION);
    attributeSet.add(CoreAttributeSpecs.URL);
    return StructureAccessor.getAttributeValues(forestSpec, forestSource.getLatest().getForest().getRows(), attributeSet);
  }

  /**
   * Walks the rows flat, ignoring depth, and keeps only the rows that resolve to an Issue, in
   * forest order.
   */
  public List<Issue> loadIssues() {
    List<Issue> issues = new LinkedList<Issue>();
    Forest forest = forestSource.getLatest().getForest();
    int forestSize = forest.size();
    for (int rowIndex = 0; rowIndex < forestSize; rowIndex++) {
      StructureRow structureRow = StructureAccessor.getStructureRow(forest.getRow(rowIndex));
      Issue issue = loadIssue(structureRow);
      if (null != issue) {
        issues.add(issue);
      }
    }
    return issues;
  }

  private Issue loadIssue(StructureRow structureRow) {
    try {
      ItemIdentity itemId = structureRow.getItemId();
      // Generator, loop-marker and other non-issue rows give null, so loadIssues leaves them out.
      if (CoreIdentities.isGenerator(itemId) || CoreIdentities.isLoopMarker(itemId) || !CoreIdentities.isIssue(itemId)) {
        return null;
      }
      return StructureAccessor.resolveItem(itemId, Issue.class);
    } catch (Exception ex) {
      LOGGER.error("Error processing structure row data", ex);
      return null;
    }
  }

}
