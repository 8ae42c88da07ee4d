/*
 * Describes a for block parsed from a template: the variable it iterates, optional filter and
 * clause expressions each paired with a flag, a sort key, an alternative variable, and the
 * same-line expressions required by ISameLine.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

public class ForModel extends BaseModel implements ISameLine {

	private String variableName;
	/**
	 * Read together with filterExpression; the two are set through separate setters, so callers
	 * must keep them consistent.
	 */
	private boolean isFilter;
	private String filterExpression;
	/**
	 * Paired with clauseExpression in the same way as the filter flag is paired with its
	 * expression.
	 */
	private boolean isClause;
	private String clauseExpression;
	private String sameLineExpression;
	private String sameLineInsideExpression;
	private String sortBy;
	/**
	 * Stays null unless setAlternativeVariable is called.
	 */
	private String alternativeVariable = null;
	
	

	public String getVariableName() {
		return variableName;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public boolean isFilter() {
		return isFilter;
	}

	public void setFilter(boolean isFilter) {
		this.isFilter = isFilter;
	}

	public String getFilterExpression() {
		return filterExpression;
	}

	public void setFilterExpression(String filterExpression) {
		this.filterExpression = filterExpression;
	}

	public boolean isClause() {
		return isClause;
	}

	public void setClause(boolean isClause) {
		this.isClause = isClause;
	}

	public String getClauseExpression() {
		return clauseExpression;
	}

	public void setClauseExpression(String clauseExpression) {
		this.clauseExpression = clauseExpression;
	}

	@Override
	public String getSameLineExpression() {
		return sameLineExpression;
	}

	@Override
	public void setSameLineExpression(String sameLineExpression) {
		this.sameLineExpression = sameLineExpression;
	}
	
	@Override
	public String getSameLineInsideExpression() {
		return sameLineInsideExpression;
	}

	@Override
	public void setSameLineInsideExpression(String sameLineInsideExpression) {
		this.sameLineInsideExpression = sameLineInsideExpression;
	}
	
	/**
	 * Stored as free text, unlike the sort order in ImagesModel, which uses the SortBy type.
	 */
	public String getSortBy() {
		return sortBy;
	}

	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}

	public String getAlternativeVariable() {
		return alternativeVariable;
	}

	public void setAlternativeVariable(String alternativeVariable) {
		this.alternativeVariable = alternativeVariable;
	}

}
