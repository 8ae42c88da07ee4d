package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Aspose.Words Node: base of the small in-memory document tree. */
public abstract class Node implements Cloneable {
	DocumentBase doc;
	CompositeNode parent;
	/** OOXML property elements (pPr, rPr, tblPr, sectPr ...) kept from the source file and written back. */
	List<Object> xml = new ArrayList<>();

	Node(DocumentBase doc) {
		this.doc = doc;
	}

	public abstract int getNodeType();

	public String getText() {
		return "";
	}

	public Range getRange() {
		return new Range(this);
	}

	public CompositeNode getParentNode() {
		return parent;
	}

	/** The nearest ancestor of the given node type, or null. */
	public CompositeNode getAncestor(int nodeType) {
		CompositeNode n = parent;
		while (n != null && n.getNodeType() != nodeType) n = n.parent;
		return n;
	}

	public DocumentBase getDocument() {
		return doc;
	}

	public Node getPreviousSibling() {
		return sibling(-1);
	}

	public Node getNextSibling() {
		return sibling(1);
	}

	private Node sibling(int d) {
		if (parent == null) return null;
		int i = parent.kids.indexOf(this) + d;
		return i >= 0 && i < parent.kids.size() ? parent.kids.get(i) : null;
	}

	public void remove() {
		if (parent != null) parent.kids.remove(this);
		parent = null;
	}

	public Node deepClone(boolean deep) {
		try {
			Node n = (Node) clone();
			n.parent = null;
			n.xml = new ArrayList<>(xml);
			n.copyFields(deep);
			return n;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets subclasses copy their mutable fields after the shallow clone. */
	void copyFields(boolean deep) {
	}

	/** Sets the owner document of this node and its descendants. */
	void adopt(DocumentBase d) {
		doc = d;
	}

	public Node nextPreOrder(Node root) {
		if (this instanceof CompositeNode && !((CompositeNode) this).kids.isEmpty()) return ((CompositeNode) this).kids.get(0);
		for (Node n = this; n != null && n != root; n = n.parent) {
			Node s = n.getNextSibling();
			if (s != null) return s;
		}
		return null;
	}
}
