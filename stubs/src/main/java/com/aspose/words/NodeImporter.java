package com.aspose.words;

/** Stand-in for Aspose.Words NodeImporter: copies nodes from one document into another. */
public class NodeImporter {
	private final DocumentBase dst;

	public NodeImporter(DocumentBase src, DocumentBase dst, int importFormatMode) {
		// The source document and the format mode are ignored here, while Aspose.Words uses the
		// mode to resolve styles.
		this.dst = dst;
	}

	public Node importNode(Node node, boolean deep) {
		Node n = node.deepClone(deep);
		n.adopt(dst);
		return n;
	}
}
