/*
 * Expands a template iteration zone in an Aspose worksheet, where a block of rows sits between a
 * "#{for ...}" definition row above it and a closing row below it, and the block is repeated once
 * per item. buildIterationZone normalises the for statement and resolves the item count. The count
 * comes from the mapping manager or, for JQL loops, from running the query and loading the issues
 * into the issue map. addRows then copies the template block per iteration, rewrites the loop
 * variable into indexes, hands each copy to a StaticZoneProcessor and reacts to break and continue
 * flags kept in ProcessParameters. Finally the definition rows are removed and the net row change
 * is returned in a ZoneProcessed.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.callback;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterEngineConstants;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.StaticZoneProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.ZoneProcessed;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.FieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.lookup.ProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.BasicZone;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.Zone;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Uses the MappingManager's issue map as shared working state: the loop variable, flattened JQL
 * issue fields and JQL counts are written there while the zone is processed.
 */
public class ASIterationReplaceCallback extends ASCodeBlockReplaceCallback implements ASCallback {
	
	/**
	 * Number of characters in the "Count" suffix that is stripped from a parsed loop expression.
	 */
	private static final int NUMBER_5 = 5;

	private static final Logger LOGGER = Logger.getLogger(ASIterationReplaceCallback.class);
	
	/**
	 * Length of the "#{for " prefix, so the for statement is read starting right after it.
	 */
	private static final int FOR_DEF_START_POSITION = 6;
	
	public ASIterationReplaceCallback(MappingManager mappingManager, List<Map<String, Object>> dataFromContext, List<Map<String, Object>> data, Map<String, Object> sharedVariables, ProcessParameters processParameters) {
		super(mappingManager, dataFromContext, data, sharedVariables, processParameters);
	}

	@Override
	public ZoneProcessed process(Worksheet sheet, ComponentContainer componentContainer, Zone zone, ExportProgressInfo epi) throws Exception {
		ZoneProcessed processedZone = ZoneProcessed.create();
		processedZone = buildIterationZone(sheet, componentContainer, zone,epi);
		LOGGER.info(processedZone);
		return processedZone;
	}
	
	/**
	 * Rewrites shorthand loops such as "#{for subtasks}" into the explicit "#{for
	 * n=SubtasksCount}" form with loop variable n. Each replacement is a literal prefix match, so
	 * order matters: "#{for teststeps" is rewritten before "#{for tests", otherwise it would
	 * become "#{for n=TestsCountteps". Unknown prefixes leave the text unchanged, which
	 * buildIterationZone uses to detect other loop forms.
	 */
	private String transformForStatment(String forStatment){
		String newForStatment = forStatment;
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for subtasks"),"#{for n=SubtasksCount");
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for links"),"#{for n=LinksCount");
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for comments"),"#{for n=CommentsCount");
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for worklogs"),"#{for n=WorklogsCount");
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for jqlissues"),"#{for n=JQLIssuesCount");
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for teststeps"),"#{for n=TestStepsCount");
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for preconditions"),"#{for n=PreConditionsCount");
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for components"),"#{for n=ComponentsCount");
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for images"),"#{for n=ImagesCount");
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for statusTransitions"),"#{for n=StatusTransitionsCount");
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for testruns"),"#{for n=TestRunsCount");
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for testPlans"),"#{for n=TestPlansCount");
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for tests"),"#{for n=TestsCount");
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for testExecutions"),"#{for n=TestExecutionsCount");
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for attachments"),"#{for n=AttachmentsCount");
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for sprints"),"#{for n=SprintsCount");
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for activityEntries"),"#{for n=ActivityEntriesCount");
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for labels"),"#{for n=LabelsCount");
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for projectVersions"),"#{for n=ProjectVersionsCount");
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for commits"),"#{for n=CommitsCount");
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for pullRequests"),"#{for n=PullRequestsCount");
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for branches"),"#{for n=BranchesCount");
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for builds"),"#{for n=BuildsCount");
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for reviews"),"#{for n=ReviewsCount");
		newForStatment = newForStatment.replaceAll(Pattern.quote("#{for children"),"#{for n=ChildrenCount");
		return newForStatment;
	}
	
	/**
	 * Parses the zone's for parameters into a loop variable, an optional filter and an iteration
	 * count, then either expands the zone through addRows or, when the count is zero or could not
	 * be resolved, deletes it. Errors while resolving the count are only logged, so they lead to
	 * deletion rather than an exception.
	 */
	private ZoneProcessed buildIterationZone(Worksheet sheet, ComponentContainer componentContainer, Zone currZone, ExportProgressInfo epi) throws Exception {
		String variableName = null;
		String uuid = null;
		String jql = null;
		int countExpressionValue = 0;
		
		//Transform zone parameter to an equivalent from new for loop
		String initialPameters = currZone.getParameters();
		String transformedParameters = transformForStatment(initialPameters);
		String regexParameters = initialPameters;

		// When no shorthand matched, take the text up to the first pipe or, without one, up to the
		// first closing brace, and drop a trailing "Count"; e.g. "#{for x=CustomCount}" gives
		// "#{for x=Custom".
		if (transformedParameters.equals(initialPameters)) {
			Matcher m = Pattern.compile(".+?(?=\\|)|.+?(?=\\})").matcher(transformedParameters);
			if (m.find()) {
				regexParameters = m.group();
				if(regexParameters.contains("Count")){
					regexParameters = regexParameters.substring(0,regexParameters.length() - NUMBER_5);
				}
			}
		}
		
		LOGGER.debug("Lets check if we have a custom field loop or not");
		// A loop already written as "...Count" keeps its parameters; anything else is treated as a
		// custom field loop.
		if(transformedParameters.equals(initialPameters) && !transformedParameters.contains(regexParameters + "Count")){
			// Rebuilds the text before the last closing brace as keyword, "n=", field name and
			// "Count", e.g. "#{for myField}" becomes "#{for n=myFieldCount}".
			LOGGER.debug("We have a custom field for loop, lets transform it");
			//We have probably a custom field for, lets transform it
			transformedParameters = transformedParameters.replaceAll(Pattern.quote(transformedParameters.substring(0,transformedParameters.lastIndexOf('}'))), transformedParameters.substring(0, transformedParameters.indexOf(' ')+1) + "n=" + transformedParameters.substring(transformedParameters.indexOf(' ')+1, transformedParameters.lastIndexOf('}')) + "Count");
		}

		// determine where 'for' marker statement ends
		int curlyCloseIndex = transformedParameters.indexOf('}');
		int pipeIndex = transformedParameters.indexOf('|');
		int cutIndex = curlyCloseIndex;
		String filterValue = null;

		// The for statement ends at the first closing brace, or earlier at a pipe that separates
		// options such as the filter.
		if (pipeIndex > 0 && pipeIndex < curlyCloseIndex) {
			cutIndex = pipeIndex;
		}
		// A filter attribute that cannot be read is logged and ignored, so the loop then runs
		// without filtering.
		try {
			if (transformedParameters.contains("filter")) {
				filterValue = XporterBuilderUtils.getAttributeValue("filter", transformedParameters);
			}
		} catch (Exception ex) {
			LOGGER.warn("Could not get filter value: " + transformedParameters, ex);
		}

		// Get 'for' statement
		String forStatement = transformedParameters.substring(transformedParameters.indexOf("#{for") + FOR_DEF_START_POSITION, cutIndex).trim();

		// split 'variable=countExpression' and resolve the number of iterations
		if (forStatement.indexOf('=') > 0) {
			// Splits e.g. "n=SubtasksCount" into variable "n" and count expression
			// "SubtasksCount"; a statement without '=' leaves the count at zero.
			try {
				variableName = forStatement.substring(0, forStatement.indexOf('=')).trim();
				String countExpression = forStatement.substring(forStatement.indexOf('=') + 1).trim();
				countExpression = XporterBuilderUtils.replaceIterations(countExpression, this.getMappingManager());
				// check if count value to proceed with #{for} statement processing
				if (this.getMappingManager().getValue(countExpression) != null && !"".equals(this.getMappingManager().getValue(countExpression))) {
					// The mapped count must be an Integer; any other type fails this cast, ends in
					// the catch below and leaves zero iterations.
					countExpressionValue = (Integer) this.getMappingManager().getValue(countExpression);
				} else if ("JQLIssuesCount".equals(countExpression)){
					jql = XporterBuilderUtils.getAttributeValue("clause", currZone.getParameters(), true);
					// getting fields inside jql expression
					List<String> fieldsOnText = new ArrayList<String>();
					// Collects each "${...}" placeholder in the clause; after a match the index
					// jumps to its end so the placeholder's inner text is not rescanned.
					for(int i = 0 ; i < jql.length() ; i++){
						if(jql.charAt(i) == '$' && i + 1 < jql.length() && jql.charAt(i + 1) == '{'){
							int end = XporterBuilderUtils.getMappingEnd(jql, i + 2);
							if(end > -1){
								String fieldName = jql.substring(i, end);
								fieldsOnText.add(fieldName);
								i = end;
							}
						}
					}
					// get the jql filled with the required mappings
					if (fieldsOnText.size() > 0) {
						// Placeholders are expanded before the query runs so the clause holds
						// concrete values.
						jql = this.getJqlIssuesMappings(componentContainer, fieldsOnText, sheet, jql);
					}
					
					// Issues are registered under the loop variable and flattened into the issue
					// map as "JQLIssues[i].field", numbered in the iteration order of the result
					// map; e.g. field f of the second issue lands at "JQLIssues[1].f".
					Map<String, Map<String, Object>> jqlIssueResultMap = componentContainer.getJqlResolver().getIssuesMapping(jql);
					this.getMappingManager().addToClauseIssues(variableName, jqlIssueResultMap);
					int index = 0;
					uuid = XporterBuilderUtils.generateUUID();
					for (Map<String, Object> currIssueMap : jqlIssueResultMap.values()) {
						for (Map.Entry<String, Object> entry : currIssueMap.entrySet()) {
							this.getMappingManager().getIssueMap().put("JQLIssues[" + index + "]." + entry.getKey(), entry.getValue());
						}
						index++;
					}
					// The key carries a freshly generated UUID, so counts stored by separate JQL
					// loops use different keys.
					this.getMappingManager().getIssueMap().put("JQLIssuesCount" + uuid, String.valueOf(index));
					countExpressionValue = index;
				}
				
			} catch (Exception ex) {
				// Only the message is logged; the count stays as it was, zero unless already
				// assigned.
				LOGGER.error(ex.getMessage());
			}
		}
		
		// Zero iterations fall through to deleting the zone and its definition rows.
		if (countExpressionValue > 0) {
			return addRows(currZone, sheet, super.getDataFromContext(), super.getData(), countExpressionValue, variableName, componentContainer, filterValue,epi);
		}
		LOGGER.debug("deleting zone:" + currZone);
		if(currZone.getXi() == currZone.getXi() && currZone.getXf() == currZone.getXf()){
			return deleteZone(sheet, currZone);
		}
		return deleteFullForDefenitionRows(sheet, currZone);
	}

	/**
	 * Removes the for definition row above the zone and the closing row after the expanded
	 * content. Row Yi-1 is deleted first, so every later index drops by one; if the row now at
	 * Yi-1 holds "#{end}" in column Xi it is deleted too and ProcessParameters is told to
	 * decrement its static index. Otherwise the closing row is taken at Yi + totalRows - 1: e.g.
	 * Yi = 5 and two three-row iterations give totalRows 6, the content moves from rows 5–10 to
	 * 4–9 and the closing row from 11 to 10.
	 */
	private void deleteForDefenitionRows(Worksheet sheet, Zone currZone, int countExpressionValue, int totalRows) {
		Cells cells = sheet.getCells();
		Boolean skip = false;
		cells.deleteRow(currZone.getYi() - 1);
		if(null != cells.get(currZone.getYi() - 1, currZone.getXi()) && cells.get(currZone.getYi() - 1, currZone.getXi()).getStringValue().contains("#{end}")){
			cells.deleteRow(currZone.getYi() - 1);
			this.getProcessParameters().setDecrementStaticIndex(true);
			skip = true;
		}
		if(!skip){
			//Not break, continue or anything, lets delete the def rows below
			if (countExpressionValue > 0) {
				cells.deleteRow(currZone.getYi() + totalRows - 1);
			} else {
				cells.deleteRow(currZone.getYi() + currZone.getHeight());
			}
		}
	}
	
	/**
	 * Clears the zone's cells but keeps their rows, then deletes the definition row above and the
	 * closing row below; the second index is computed after the first deletion has shifted rows up
	 * by one. Reports minus DEF_ROWS_COUNT rows.
	 */
	private ZoneProcessed deleteFullForDefenitionRows(Worksheet sheet, Zone currZone) {
		Cells cells = sheet.getCells();
		for (int i = currZone.getYi(); i < currZone.getYf() + 1; i++) {
			for (int j = currZone.getXi(); j < currZone.getXf() + 1; j++) {
				Cell cell = cells.get(i, j);
				cell.setValue(null);
			}
		}
		cells.deleteRow(currZone.getYi() - 1);
		cells.deleteRow(currZone.getYi() + currZone.getHeight() - 1);
		return ZoneProcessed.create(- XporterEngineConstants.DEF_ROWS_COUNT.intValue());
	}

	/**
	 * Deletes the definition row, the body and the closing row in one call, height + 2 rows
	 * starting at Yi-1, so a three-row body removes five rows and reports -5, and marks the zone
	 * as removed.
	 */
	private ZoneProcessed deleteZone(Worksheet sheet, Zone currZone) {
		Cells cells = sheet.getCells();
		cells.deleteRows(currZone.getYi() - 1, currZone.getHeight()+2);
		ZoneProcessed processedZone = ZoneProcessed.create((currZone.getHeight() + 2)* -1);
		processedZone.setRemoved(true);
		return processedZone;
	}

	/**
	 * Expands the template block countExpressionValue times. Each accepted iteration other than
	 * the last first inserts an empty block below and copies the template into it, so the next
	 * iteration finds an unmodified template at currRow. The current block then gets its loop
	 * indexes and is processed as a static zone, and currRow advances by the block height plus any
	 * rows that processing added. A nested break or continue, reported through ProcessParameters,
	 * deletes rows from the recorded break/continue row onward.
	 */
	private ZoneProcessed addRows(Zone zone, Worksheet sheet, List<Map<String, Object>> dataFromContext, List<Map<String, Object>> data, int countExpressionValue, String variableName, ComponentContainer componentContainer, String filterValue, ExportProgressInfo epi) throws Exception {
		ZoneProcessed result = ZoneProcessed.create();
		Cells cells = sheet.getCells();
		int totalAddedLinesCount = 0;
		Zone zoneToProcess = null;
		int processedCount = 0;
		boolean filter = true;
		
		int height = zone.getHeight();
		int currRow = zone.getYi();
		
		int yWindow = zone.getHeight();
		
		// Child progress info sized to the iteration count, shared by every static zone processed
		// in this loop.
		ExportProgressInfo contextEpi = epi.clone(countExpressionValue);

		for (int iteration = 0; iteration < countExpressionValue; iteration++) {
			// Once a break flag is set, the remaining iterations do nothing.
			if(!this.getProcessParameters().isToBreak()){
				String cond = filterValue;
				if (cond != null) {
					// Strips the two-character opening and the closing brace of the filter, e.g.
					// "%{a == b}" becomes "a == b"; it is wrapped again before evaluation.
					cond = cond.substring(2, cond.length() -1);
					Matcher fieldsMatcher = Pattern.compile("((\\$\\{set\\(([a-zA-Z]|[0-9])+,(\\%\\{|\\$\\{)?.+?(\\)\\}\\)\\}|\\)\\}))|(\\%\\{(.*)\\})|(\\$\\{[a-zA-z0-9]*:\\s*[a-zA-z0-9\\s.-_:;]*\\})|" + "(\\$\\{\\s*\\w+\\s*(\\(.*\\))?\\s*:.*\\})|(\\$\\{(.*?)\\})|\\%\\{([^\\$\\{\\}]*(\\$)*(\\{([^\\{\\}]+)\\})*[^\\$\\{\\}]*)+\\})|\\#\\{break\\}|\\#\\{continue\\}").matcher(cond);
					int count = 0;
					while(fieldsMatcher.find()){
						count++;
					}
					// The bracketed loop variable becomes the iteration number, e.g. "[n]" becomes
					// "[2]"; the placeholder count above was taken from the text before this
					// substitution.
					cond = applyIndex(cond, variableName, iteration);
					// When no placeholder is found, filter is not re-evaluated and keeps its value
					// from the previous iteration, initially true.
					if(count > 0){
						MappingProcessorLookup mappingProcessorLookup = new MappingProcessorLookup();
						fieldsMatcher = Pattern.compile("((\\$\\{set\\(([a-zA-Z]|[0-9])+,(\\%\\{|\\$\\{)?.+?(\\)\\}\\)\\}|\\)\\}))|(\\%\\{(.*)\\})|(\\$\\{[a-zA-z0-9]*:\\s*[a-zA-z0-9\\s.-_:;]*\\})|" + "(\\$\\{\\s*\\w+\\s*(\\(.*\\))?\\s*:.*\\})|(\\$\\{(.*?)\\})|\\%\\{([^\\$\\{\\}]*(\\$)*(\\{([^\\{\\}]+)\\})*[^\\$\\{\\}]*)+\\})|\\#\\{break\\}|\\#\\{continue\\}").matcher(cond);
						// The matcher scans the text as it was before any replacement, while each
						// hit replaces the first remaining literal occurrence in cond.
						while(fieldsMatcher.find()){
							cond = cond.replaceFirst(Pattern.quote(fieldsMatcher.group()), Matcher.quoteReplacement(mappingProcessorLookup.lookup(fieldsMatcher.group(), this.getMappingManager(), componentContainer).resolve().toString()));
						}
						// back to %{}
						cond = "%{" + cond +"}";
						filter = XporterBuilderUtils.evaluate(cond, this.getMappingManager());
					}
				}
				if(filterValue != null && !filter){
					// A rejected iteration leaves the pending template copy at currRow for the
					// next accepted one; on the last iteration no one will use it, so its rows are
					// deleted if an earlier iteration inserted it.
					if(iteration == countExpressionValue -1 && processedCount > 0){
						cells.deleteRows(currRow, yWindow);
					}
				}else{
					// The loop variable in the issue map holds the current iteration index while
					// this block's mappings are resolved.
					this.getMappingManager().getIssueMap().put(variableName, iteration);
					// adding current row + height to copy template
					if (iteration < countExpressionValue - 1) {
						cells.insertRows(currRow + yWindow, yWindow);
						super.copyTemplate(cells, currRow, zone.getXi(), zone);
					}
		
					for (int i = currRow; i < currRow + yWindow; i++) {
						for (int currCol = zone.getXi(); currCol <= zone.getXf(); currCol++) {
							applyRowValue(cells, i, currCol, iteration, variableName);
						}
					}
					
					// Zone for this iteration spans the block's columns and rows currRow to
					// currRow + height - 1.
					zoneToProcess = new BasicZone(zone.getXi(), zone.getXf(), currRow, yWindow < 1 ? currRow : currRow + (yWindow - 1));
					StaticZoneProcessor staticZoneProcessor = StaticZoneProcessor.createStaticInsideIterProcessor(
																sheet, zoneToProcess, dataFromContext, 
																componentContainer, super.getSharedVariables(), 
																super.getMappingManager(), data, this.getProcessParameters(), contextEpi);
					ZoneProcessed currZoneProcessed = staticZoneProcessor.process();
					if (currZoneProcessed != null) {
						// E.g. a two-row block whose static processing added one row advances
						// currRow and the total by 3.
						totalAddedLinesCount += height + currZoneProcessed.getTotalRows();
						currRow += height + currZoneProcessed.getTotalRows();
					}
					
		            processedCount++;
		            
		            // Continue removes rows from the break/continue row to the end of the
		            // processed block, e.g. a block ending at row 12 with nothing added and marker
		            // row 10 removes 3 rows; both settings are reset so later iterations run
		            // normally.
		            if(this.getProcessParameters().isToForContinue()){
						int zoneToDelete = zoneToProcess.getYf() + currZoneProcessed.getTotalRows() + 1 - this.getProcessParameters().getBreakContinueRow();
						cells.deleteRows(this.getProcessParameters().getBreakContinueRow(), zoneToDelete, true);
						currRow = currRow - zoneToDelete;
						totalAddedLinesCount -= zoneToDelete;
						this.getProcessParameters().setIsToForContinue(false);
						this.getProcessParameters().setBreakContinueRow(0);
		            }else if(this.getProcessParameters().isToBreak()){
						int zoneToDelete;
						// Before the last iteration a break removes height + 1 rows; on the last
						// one it removes up to the block's end, as continue does.
						if (iteration < countExpressionValue - 1) {
							zoneToDelete = zone.getHeight() + 1;
							totalAddedLinesCount--;
						}else{
							zoneToDelete = zoneToProcess.getYf() + currZoneProcessed.getTotalRows() + 1 - this.getProcessParameters().getBreakContinueRow();
							totalAddedLinesCount -= zoneToDelete;
						}
						cells.deleteRows(this.getProcessParameters().getBreakContinueRow(), zoneToDelete);
						break;
		            }
				}
			}
		}
		
		// A break raised inside this loop is cleared here only when at least one iteration ran.
		if(processedCount > 0){
			this.getProcessParameters().setIsToBreak(false);
		}

		// With every iteration filtered out, the body is cleared, both definition rows are removed
		// and -2 is reported.
		if (processedCount == 0) {
			deleteFullForDefenitionRows(sheet, zone);
			result.setTotalRows(processedCount - 2);
		} else {
			// at the end: delete last iteration endzone marker!
			deleteForDefenitionRows(sheet, zone, countExpressionValue, totalAddedLinesCount);
			// Net row change against the original definition row, body and closing row, e.g. three
			// iterations of a two-row block with nothing added give 6 - (2 + 2) = 2.
			result.setTotalRows(totalAddedLinesCount - (height + 2));
		}
		return result;
	}

	/**
	 * E.g. with variable n and index 2, "x[n]" becomes "x[2]"; variableName is inserted into the
	 * regex as is.
	 */
	private String applyIndex(String parameter, String variableName, int index) {
		return parameter.replaceAll("\\[" + variableName + "\\]", "[" + index + "]");		
	}

	/**
	 * Formula cells get their own formula written back unchanged; only non-formula values are
	 * reindexed.
	 */
	private void applyRowValue(Cells cells, int currRow, int currCol, int index, String variableName) {
		if (cells.get(currRow, currCol).isFormula()) {
			cells.get(currRow, currCol).setFormula(cells.get(currRow, currCol).getFormula());
		} else {
			cells.get(currRow, currCol).setValue(generateIndex(cells.get(currRow, currCol).getValue(), index, variableName));
		}
	}

	/**
	 * Text holding "${" keeps the variable name with the index, e.g. "[n]" becomes
	 * "[variableName=n;2]", while plain text gets "[2]"; non-string values are returned as they
	 * are.
	 */
	private Object generateIndex(Object value, int index, String variableName) {
		if (value instanceof String) {
			String result = (String)value;
			if(result.contains("${")){
				return result.replaceAll("\\[" + variableName + "\\]", "\\[variableName="+variableName+";" + index +"\\]");
			} else{
				return result.replaceAll("\\[" + variableName + "\\]", "\\[" + index +"\\]");
			}
		}
		return value;
		
	}
		
	/**
	 * Resolves function placeholders in a JQL clause by writing it into cell A1 of a scratch
	 * workbook and running the matching field processor on that cell, then applies the remaining
	 * mappings to the cell's text. Placeholders for which getFunction returns null are left to
	 * that last step, and a cell without a string value returns the clause unchanged.
	 */
	private String getJqlIssuesMappings(ComponentContainer componentContainer, List<String> fieldsOnText, Worksheet sheet, String jql) throws Exception {
		Workbook workbook = new Workbook();
		Worksheet tempSheet = workbook.getWorksheets().get(0);
		// creating a new cell to xpand it
		Cell tempCell = tempSheet.getCells().get(0,0);
		String tempJQL = jql;
		tempCell.setValue(jql);
		FieldProcessor fieldProcessor = null;
		ProcessorLookup processorLookup = new ProcessorLookup();
		for(String field : fieldsOnText){
			FunctionField f = XporterBuilderUtils.getFunction(field);
			if(f != null){
				fieldProcessor = processorLookup.lookup(field, tempSheet, tempCell, componentContainer, super.getMappingManager());
				fieldProcessor.execute();
			}
		}
		// apply the remaining mappings to the expanded value
		if(null != tempCell && null != tempCell.getStringValue()){
			tempJQL = XporterBuilderUtils.applyMappings(tempCell.getStringValue(), this.getMappingManager());
		}
		return tempJQL;
	}
}
