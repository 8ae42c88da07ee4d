package com.aspose.words;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Stand-in for Aspose.Words CompositeNode: a node with child nodes. */
public abstract class CompositeNode extends Node implements Iterable<Node> {
	List<Node> kids = new ArrayList<>();

	CompositeNode(DocumentBase doc) {
		super(doc);
	}

	@Override
	public String getText() {
		StringBuilder sb = new StringBuilder();
		for (Node n : kids) sb.append(n.getText());
		return sb.toString();
	}

	public NodeCollection<Node> getChildNodes() {
		return new NodeCollection<>(kids);
	}

	public NodeCollection<Node> getChildNodes(int nodeType, boolean deep) {
		// The result is a list built at this call, unlike Aspose.Words' live collection, which
		// follows later changes to the tree.
		List<Node> l = new ArrayList<>();
		collect(nodeType, deep, l);
		return new NodeCollection<>(l);
	}

	@SuppressWarnings("unchecked")
	<T extends Node> void collect(int type, boolean deep, List<T> into) {
		for (Node n : kids) {
			if (type == NodeType.ANY || n.getNodeType() == type) into.add((T) n);
			if (deep && n instanceof CompositeNode) ((CompositeNode) n).collect(type, true, into);
		}
	}

	<T extends Node> NodeCollection<T> typed(int type) {
		List<T> l = new ArrayList<>();
		collect(type, false, l);
		return new NodeCollection<>(l);
	}

	public Node appendChild(Node n) {
		return insertAt(kids.size(), n);
	}

	public Node insertBefore(Node n, Node ref) {
		return insertAt(ref == null ? kids.size() : kids.indexOf(ref), n);
	}

	public Node insertAfter(Node n, Node ref) {
		return insertAt(ref == null ? 0 : kids.indexOf(ref) + 1, n);
	}

	private Node insertAt(int i, Node n) {
		if (i < 0) throw new IllegalArgumentException("The reference node is not a child of this node.");
		if (n.parent == this && kids.indexOf(n) < i) i--;
		n.remove();
		kids.add(i, n);
		n.parent = this;
		// A node from another document is adopted, while Aspose.Words throws and needs
		// NodeImporter or importNode.
		if (n.doc != doc && doc != null) n.adopt(doc);
		return n;
	}

	public boolean hasChildNodes() {
		return !kids.isEmpty();
	}

	public Node getFirstChild() {
		return kids.isEmpty() ? null : kids.get(0);
	}

	public Node getLastChild() {
		return kids.isEmpty() ? null : kids.get(kids.size() - 1);
	}

	@Override
	public Iterator<Node> iterator() {
		return new ArrayList<>(kids).iterator();
	}

	@Override
	void copyFields(boolean deep) {
		List<Node> old = kids;
		kids = new ArrayList<>();
		if (deep) for (Node k : old) appendChild(k.deepClone(true));
	}

	@Override
	void adopt(DocumentBase d) {
		super.adopt(d);
		for (Node k : kids) k.adopt(d);
	}
}
