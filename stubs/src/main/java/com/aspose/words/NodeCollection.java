package com.aspose.words;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Stand-in for Aspose.Words NodeCollection (and its typed kinds): a snapshot of nodes. */
public class NodeCollection<T extends Node> implements Iterable<T> {
	private final List<T> nodes;

	NodeCollection(List<T> nodes) {
		// Copied list: unlike the live collections of Aspose.Words, later tree changes don't show
		// here.
		this.nodes = new ArrayList<>(nodes);
	}

	public int getCount() {
		return nodes.size();
	}

	public T get(int i) {
		return i >= 0 && i < nodes.size() ? nodes.get(i) : null;
	}

	public Node[] toArray() {
		return nodes.toArray(new Node[0]);
	}

	@Override
	public Iterator<T> iterator() {
		return nodes.iterator();
	}
}
