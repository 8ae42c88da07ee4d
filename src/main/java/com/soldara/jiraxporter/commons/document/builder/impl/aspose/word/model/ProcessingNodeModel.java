/*
 * Builds a tree over document nodes. Each entry pairs a node with its statement kind, optional
 * statement data, the text placed before and after it, and section column and break details. Two
 * child lists are kept: children holds the parsed structure, and newChildren is filled separately
 * through addNewChild and addNewChildren. deepClone copies a node and its whole children tree, so
 * the copies can be changed without touching the original document nodes.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

import com.aspose.words.ControlChar;
import com.aspose.words.Node;
import com.aspose.words.NodeType;
import com.aspose.words.Paragraph;
import com.aspose.words.Run;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.Statement;

import java.util.ArrayList;
import java.util.List;

public class ProcessingNodeModel{

	private Statement statement;
	private Node node;
	private List<ProcessingNodeModel> children;
	private Object statementData;
	private String prefix;
	private String suffix;
	private boolean isParentNode;
	/**
	 * A boxed flag that starts false. deepClone does not copy it, so clones start with the flag
	 * false.
	 */
	private Boolean ignoreNodeModel = false;
	private List<ProcessingNodeModel> newChildren;
	/**
	 * Defaults to 1, but both constructors overwrite it with their argument.
	 */
	private int sectionColumnsCount = 1;
	private boolean hasSectionBreak;

	/**
	 * Leaves statementData null; the other constructor also takes it.
	 */
	public ProcessingNodeModel(Statement statement, Node node, boolean isParentNode, String prefix, String suffix,
			int sectionColumnsCount, boolean hasSectionBreak) {
		this.statement = statement;
		this.node = node;
		this.children = new ArrayList<ProcessingNodeModel>();
		this.isParentNode = isParentNode;
		this.newChildren = new ArrayList<ProcessingNodeModel>();
		this.prefix = prefix;
		this.suffix = suffix;
		this.sectionColumnsCount = sectionColumnsCount;
		this.hasSectionBreak = hasSectionBreak;
	}

	public ProcessingNodeModel(Statement statement, Node node, Object statementData, boolean isParentNode,
			String prefix, String suffix, int sectionColumnsCount, boolean hasSectionBreak) {
		this.statement = statement;
		this.node = node;
		this.children = new ArrayList<ProcessingNodeModel>();
		this.statementData = statementData;
		this.isParentNode = isParentNode;
		this.newChildren = new ArrayList<ProcessingNodeModel>();
		this.prefix = prefix;
		this.suffix = suffix;
		this.sectionColumnsCount = sectionColumnsCount;
		this.hasSectionBreak = hasSectionBreak;
	}

	public boolean addChild(ProcessingNodeModel pnm) {
		return children.add(pnm);
	}

	public boolean addNewChild(ProcessingNodeModel pnm) {
		return newChildren.add(pnm);
	}

	/**
	 * Checks each node's full text and skips any node that contains #{break} or #{continue}. The
	 * list passed in is left unchanged.
	 */
	public void addNewChildren(List<ProcessingNodeModel> children) {
		for (ProcessingNodeModel pnm : children) {
			if (!pnm.getNode().getText().contains("#{break}")
					&& !pnm.getNode().getText().contains("#{continue}"))
				newChildren.add(pnm);
		}
	}

	public boolean hasChildren() {
		return children.size() > 0;
	}

	public boolean hasNewChildren() {
		return newChildren.size() > 0;
	}

	public List<ProcessingNodeModel> getChildren() {
		return this.children;
	}

	public void setChildren(List<ProcessingNodeModel> children) {
		this.children = children;
	}

	public List<ProcessingNodeModel> getNewChildren() {
		return newChildren;
	}

	public void setNewChildren(List<ProcessingNodeModel> newChildren) {
		this.newChildren = newChildren;
	}

	public boolean isParentNode() {
		return isParentNode;
	}

	public void setParentNode(boolean isParentNode) {
		this.isParentNode = isParentNode;
	}

	/**
	 * The clone shares the same statement, statementData, prefix and suffix references.
	 * newChildren is not copied and starts empty. Any exception during cloning makes the result
	 * null instead of being thrown.
	 */
	public ProcessingNodeModel deepClone() {
		ProcessingNodeModel newPnm;
		try {
			Node clonedNode = node.deepClone(true);
			// When a paragraph's text is exactly the section-break character, carriage returns in
			// the cloned runs are replaced with that character.
			if (node.getText().equals(ControlChar.SECTION_BREAK) == true
					&& node.getNodeType() == NodeType.PARAGRAPH) {
				for (Run run : ((Paragraph) clonedNode).getRuns()) {
					if (run.getText().contains("\r") == true) {
						run.setText(run.getText().replace("\r", ControlChar.SECTION_BREAK));
					}
				}
			}
			newPnm = new ProcessingNodeModel(statement, clonedNode, statementData, isParentNode, prefix, suffix,
					sectionColumnsCount, hasSectionBreak);
			// Set after construction because the constructor always starts children empty.
			newPnm.children = cloneChildren(children);
		} catch (Exception e) {
			newPnm = null;
		}
		return newPnm;
	}

	/**
	 * Clones each entry in order and recurses through deepClone to every depth. A failing clone
	 * adds null to the result.
	 */
	public List<ProcessingNodeModel> cloneChildren(List<ProcessingNodeModel> children) {
		List<ProcessingNodeModel> newChildrenList = new ArrayList<ProcessingNodeModel>();
		for (ProcessingNodeModel pNode : children) {
			newChildrenList.add(pNode.deepClone());
		}
		return newChildrenList;
	}

	public Statement getStatement() {
		return statement;
	}

	public void setStatement(Statement statement) {
		this.statement = statement;
	}

	public Node getNode() {
		return this.node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public Object getStatementData() {
		return statementData;
	}

	public void setStatementData(Object statementData) {
		this.statementData = statementData;
	}

	/**
	 * Returns null only if null was passed to setIgnoreNodeModel.
	 */
	public Boolean isToIgnore() {
		return ignoreNodeModel;
	}

	public void setIgnoreNodeModel(Boolean ignoreNodeModel) {
		this.ignoreNodeModel = ignoreNodeModel;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public int getSectionColumnsCount() {
		return sectionColumnsCount;
	}

	public void setSectionColumnsCount(int sectionColumnsCount) {
		this.sectionColumnsCount = sectionColumnsCount;
	}
	
	/**
	 * Set only through the constructors; this field has no setter.
	 */
	public boolean hasSectionBreak() {
		return hasSectionBreak;
	}
}
