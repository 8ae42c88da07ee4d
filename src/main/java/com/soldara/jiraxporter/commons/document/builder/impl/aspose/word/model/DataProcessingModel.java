package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.EnvironmentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Carries the mutable state of one template-processing run: the source data, the field and
 * static-field maps, per-loop iterator indexes, local variables, and nesting counters for
 * same-line, for, JQL for, for-issues, table and if blocks. Callers pair each add call with its
 * remove call as blocks open and close, and the isIn checks report whether any block of that kind
 * is still open. Loop position is kept by storing an index under a variable name and a last index
 * under that name plus a suffix, and the first- and last-iteration checks compare these two
 * values.
 */
public class DataProcessingModel {

	/**
	 * Appended to an iterator variable name to form the key that stores that loop's last index.
	 */
	private static final String MAXSUFIX = "_MAX";

	private int countSameLine;
	private int countFor;
	private int countJQLFor;
	private int countForIssues;
	private int countTable;
	private int countIf;

	private Map<String, List<Map<String, Object>>> data;
	private Map<String, Object> fields;
	private Map<String, Object> staticFields;
	/**
	 * Keyed by variable name and filled only by addToClauseIssues; setClauseIssues does not write
	 * here.
	 */
	private Map<String, Map<String, Map<String, Object>>> clauseIssues;
	
	/**
	 * Holds both current indexes and, under name plus MAXSUFIX, last indexes, so one map serves
	 * both lookups.
	 */
	private Map<String, Integer> iteratorVars;
	private Map<String, Object> localVars;
	/**
	 * Names the loop that the iteration checks look at; null means no loop is active, and both
	 * checks then answer true.
	 */
	private String actualIteratorVar;

	private ComponentContainer componentContainer;

	private EnvironmentType environment;

	private boolean deleteHTMLNode;

	private String lastJQLIssuesVariable;
	private String currentJQLIssuesVariableIterating;
	private int lastJQLIssuesForIndex;
	
	/**
	 * Created once, and the getter returns this same list, so callers append to it directly.
	 */
	private List<String> insertedImages = new ArrayList<>();

	/**
	 * Starts with every counter at zero, empty iterator and local-variable maps, and the Tests
	 * environment.
	 */
	public DataProcessingModel(Map<String, List<Map<String, Object>>> data, Map<String, Object> fields, Map<String, Object> staticFields,
			ComponentContainer componentContainer) {
		this.data = data;
		this.fields = fields;
		this.staticFields = staticFields;

		this.iteratorVars = new HashMap<String, Integer>();
		this.localVars = new HashMap<String, Object>();
		this.actualIteratorVar = null;

		this.countSameLine = 0;
		this.countFor = 0;
		this.countJQLFor = 0;
		this.countForIssues = 0;
		this.countTable = 0;
		this.countIf = 0;
		this.componentContainer = componentContainer;
		this.environment = EnvironmentType.Tests;

		this.clauseIssues = new HashMap<>();
	}

	/**
	 * Leaves data, fields, staticFields and componentContainer null, so fields must be set before
	 * setClauseIssues is called.
	 */
	public DataProcessingModel(EnvironmentType environment) {
		this.data = null;
		this.fields = null;
		this.staticFields = null;

		this.iteratorVars = new HashMap<String, Integer>();
		this.localVars = new HashMap<String, Object>();
		this.actualIteratorVar = null;

		this.countSameLine = 0;
		this.countFor = 0;
		this.countJQLFor = 0;
		this.countForIssues = 0;
		this.countTable = 0;
		this.countIf = 0;
		this.componentContainer = null;
		this.environment = environment;

		this.clauseIssues = new HashMap<>();
	}

	public Map<String, List<Map<String, Object>>> getData() {
		return data;
	}

	public void setData(Map<String, List<Map<String, Object>>> data) {
		this.data = data;
	}

	/**
	 * Flattens each inner map into fields under keys numbered by the outer map's iteration order.
	 * For example, outer entries A then B, where B holds status=Done, produce the key
	 * JQLIssues[1].status with the value Done.
	 */
	public void setClauseIssues(Map<String, Map<String, Object>> clauseIssues) {
		int count = 0;
		for (Map.Entry<String, Map<String, Object>> entry : clauseIssues.entrySet()) {
			for (Map.Entry<String, Object> item : entry.getValue().entrySet())
				fields.put(String.format("%s[%d].%s", "JQLIssues", count, item.getKey()), item.getValue());
			count++;
		}
	}

	public Map<String, Map<String, Map<String, Object>>> getClauseIssues() {
		return clauseIssues;
	}

	public void addToClauseIssues(String variableName, Map<String, Map<String, Object>> issues) {
		clauseIssues.put(variableName, issues);
	}

	public Map<String, Object> getFields() {
		return fields;
	}

	public void setFields(Map<String, Object> fields) {
		this.fields = fields;
	}

	public Map<String, Object> getStaticFields() {
		return staticFields;
	}

	public void setStaticFields(Map<String, Object> staticFields) {
		this.staticFields = staticFields;
	}

	public Map<String, Integer> getIteratorVars() {
		return iteratorVars;
	}

	public Map<String, Object> getLocalVars() {
		return localVars;
	}

	public ComponentContainer getComponentContainer() {
		return componentContainer;
	}

	public void setComponentContainer(ComponentContainer componentContainer) {
		this.componentContainer = componentContainer;
	}

	public int getSameLine() {
		return countSameLine;
	}

	/**
	 * Nesting counters: each add call has a matching remove call. Nothing stops a count from
	 * dropping below zero, and in that case the matching isIn check reports false.
	 */
	public void addSameLine() {
		this.countSameLine++;
	}

	public void removeSameLine() {
		this.countSameLine--;
	}

	public void addFor() {
		this.countFor++;
	}

	public void removeFor() {
		this.countFor--;
	}

	public void addForIssues() {
		this.countForIssues++;
	}

	public void removeForIssues() {
		this.countForIssues--;
	}

	public void addTable() {
		this.countTable++;
	}

	public void removeTable() {
		this.countTable--;
	}

	public void addIf() {
		this.countIf++;
	}

	public void removeIf() {
		this.countIf--;
	}

	public boolean isInSameLine() {
		return this.countSameLine > 0;
	}

	public boolean isInFor() {
		return this.countFor > 0;
	}
	
	/**
	 * Returns the raw depth, for example 2 inside a for block nested in another for block.
	 */
	public int getForLevel() {
		return this.countFor;
	}

	public boolean isInForIssues() {
		return this.countForIssues > 0;
	}

	public boolean isInTable() {
		return this.countTable > 0;
	}

	public boolean isInIf() {
		return this.countIf > 0;
	}

	public void addIteratorVar(String varName, Integer value) {
		this.iteratorVars.put(varName, value);
	}

	/**
	 * Drops both the index entry and the last-index entry, and clears the active loop even when
	 * another loop is still open. An outer loop therefore needs setActualIteratorVar again before
	 * the iteration checks use it.
	 */
	public void removeIteratorVar(String varName) {
		this.iteratorVars.remove(varName);
		this.iteratorVars.remove(varName + MAXSUFIX);
		this.actualIteratorVar = null;
	}

	public void setActualIteratorVar(String var) {
		this.actualIteratorVar = var;
	}

	public void addLocalVar(String var, Object value) {
		this.localVars.put(var, value);
	}

	/**
	 * Stores count - 1 as the last index and makes var the active loop; for three items the last
	 * index is 2.
	 */
	public void addMaxIteratorVar(String var, int count) {
		this.actualIteratorVar = var;
		this.iteratorVars.put(var + MAXSUFIX, count - 1);
	}

	/**
	 * Compares the active loop's current index with its last index. After addMaxIteratorVar(v, 3)
	 * it is true only when v holds 2. Both entries must exist, since unboxing a missing value
	 * throws NullPointerException.
	 */
	public boolean isLastIteration() {
		if (this.actualIteratorVar != null) {
			int actualCount = this.iteratorVars.get(this.actualIteratorVar);
			int maxCount = this.iteratorVars.get(this.actualIteratorVar + MAXSUFIX);

			if (actualCount == maxCount)
				return true;
			return false;
		}
		return true;
	}

	/**
	 * True when the active loop's index is 0; the index entry must exist, for the same unboxing
	 * reason.
	 */
	public boolean isFirstIteration() {
		if (this.actualIteratorVar != null) {
			int actualCount = this.iteratorVars.get(this.actualIteratorVar);

			if (actualCount == 0)
				return true;
			return false;
		}
		return true;
	}

	public EnvironmentType getEnvironment() {
		return environment;
	}

	public void setEnvironment(EnvironmentType environment) {
		this.environment = environment;
	}

	public boolean isDevelopmentEnvironment() {
		return environment == EnvironmentType.Development;
	}

	public boolean isTestsEnvironment() {
		return environment == EnvironmentType.Tests;
	}

	public boolean isDeleteHTMLNode() {
		return deleteHTMLNode;
	}

	public void setDeleteHTMLNode(boolean deleteHTMLNode) {
		this.deleteHTMLNode = deleteHTMLNode;
	}

	public String getLastJQLIssuesVariable() {
		return lastJQLIssuesVariable;
	}

	public void setLastJQLIssuesVariable(String lastJQLIssuesVariable) {
		this.lastJQLIssuesVariable = lastJQLIssuesVariable;
	}

	public String getCurrentJQLIssuesVariableIterating() {
		return currentJQLIssuesVariableIterating;
	}

	public void setCurrentJQLIssuesVariableIterating(String currentJQLIssuesVariableIterating) {
		this.currentJQLIssuesVariableIterating = currentJQLIssuesVariableIterating;
	}

	public int getLastJQLIssuesForIndex() {
		return lastJQLIssuesForIndex;
	}

	public void setLastJQLIssuesForIndex(int lastJQLIssuesForIndex) {
		this.lastJQLIssuesForIndex = lastJQLIssuesForIndex;
	}
	
	public int getCountJQLFor() {
		return countJQLFor;
	}

	/**
	 * JQL for blocks have their own counter, exposed as a raw count rather than through an isIn
	 * check.
	 */
	public void addJQLFor() {
		this.countJQLFor++;
	}

	public void removeJQLFor() {
		this.countJQLFor--;
	}

	public List<String> getInsertedImages() {
		return insertedImages;
	}
	
}
