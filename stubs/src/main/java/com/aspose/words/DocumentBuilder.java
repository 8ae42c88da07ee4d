package com.aspose.words;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in for Aspose.Words DocumentBuilder: a cursor in a paragraph (before an inline node, or at the paragraph end)
 * that writes text, paragraphs, breaks, pictures, hyperlinks, OLE objects and HTML there.
 */
public class DocumentBuilder {
	private final Document doc;
	private Paragraph para;
	/** The inline node the cursor stands before; null = end of the paragraph. */
	private Node before;
	private Font font = new Font();
	private final Deque<Font> fonts = new ArrayDeque<>();

	public DocumentBuilder(Document doc) {
		this.doc = doc;
		para = (Paragraph) ((Section) doc.getFirstChild()).getBody().getChildNodes(NodeType.PARAGRAPH, true).get(0);
		if (para == null) moveToDocumentEnd();
		before = para.getFirstChild();
	}

	public void moveTo(Node node) {
		if (node instanceof Paragraph) {
			para = (Paragraph) node;
			before = null;
		} else if (node.getParentNode() instanceof Paragraph) {
			para = (Paragraph) node.getParentNode();
			before = node;
		} else if (node instanceof CompositeNode) {
			NodeCollection<Node> ps = ((CompositeNode) node).getChildNodes(NodeType.PARAGRAPH, true);
			if (ps.getCount() > 0) moveTo(ps.get(ps.getCount() - 1));
		}
	}

	public void moveToDocumentEnd() {
		Body body = doc.getLastSection().getBody();
		if (!(body.getLastChild() instanceof Paragraph)) body.appendChild(new Paragraph(doc));
		para = (Paragraph) body.getLastChild();
		before = null;
	}

	public Paragraph getCurrentParagraph() {
		return para;
	}

	public Font getFont() {
		return font;
	}

	public void pushFont() {
		fonts.push(font.copy());
	}

	public void popFont() {
		if (!fonts.isEmpty()) font = fonts.pop();
	}

	/** Writes text at the cursor; line ends in the text start new paragraphs. */
	public void write(String text) {
		String[] lines = text.split("\r\n|\r|\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) insertParagraph();
			if (!lines[i].isEmpty()) insert(new Run(doc, lines[i]));
		}
	}

	private Node insert(Node n) {
		if (n instanceof Run) ((Run) n).font = font.copy();
		return para.insertBefore(n, before);
	}

	/** Breaks the paragraph at the cursor; the cursor goes to the start of the new paragraph, which is returned. */
	public Paragraph insertParagraph() {
		Paragraph next = (Paragraph) para.deepClone(false);
		para.getParentNode().insertAfter(next, para);
		if (before != null) {
			List<Node> kids = para.kids;
			for (Node n : kids.subList(kids.indexOf(before), kids.size()).toArray(new Node[0])) next.appendChild(n);
		}
		para = next;
		return next;
	}

	/** Inserts a page break (1) or a continuous section break (3, the rest of the section moves to a new section). */
	public void insertBreak(int breakType) {
		// Every type other than 3 inserts a page break, while Aspose.Words also inserts line,
		// column and new-page section breaks.
		if (breakType != 3) {
			insert(new Run(doc, ControlChar.PAGE_BREAK));
			return;
		}
		Node top = para;
		while (!(top.getParentNode() instanceof Body)) top = top.getParentNode();
		Section section = (Section) top.getParentNode().getParentNode();
		Node from = top == para ? insertParagraph() : top.getNextSibling();
		Section next = (Section) section.deepClone(false);
		next.pageSetup.sectionStart = SectionStart.CONTINUOUS;
		Body body = (Body) next.appendChild(new Body(doc));
		for (Node n = from; n != null; n = from) {
			from = n.getNextSibling();
			body.appendChild(n);
		}
		if (!body.hasChildNodes()) body.appendChild(new Paragraph(doc));
		doc.insertAfter(next, section);
		if (top != para) moveTo(body.getChildNodes(NodeType.PARAGRAPH, true).get(0));
	}

	public Shape insertImage(String url) {
		return insertImage(doc.loadResource(url));
	}

	public Shape insertImage(byte[] data) {
		return (Shape) insert(doc.picture(data));
	}

	public Shape insertOleObject(InputStream stream, String progId, boolean asIcon, BufferedImage presentation) {
		// asIcon is never read, while Aspose.Words shows the object as an icon when it is true.
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(presentation, "png", png);
			Shape s = doc.picture(png.toByteArray());
			s.ole = new OleFormat(progId, stream.readAllBytes());
			return (Shape) insert(s);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Node insertNode(Node node) {
		if (node instanceof Paragraph || node instanceof Table) return para.getParentNode().insertAfter(node, para);
		return insert(node);
	}

	public Field insertHyperlink(String text, String url, boolean isBookmark) {
		FieldStart start = (FieldStart) insert(FieldChar.of(doc, NodeType.FIELD_START));
		String code = " HYPERLINK " + (isBookmark ? "\\l " : "") + "\"" + url + "\" ";
		insert(new Run(doc, code));
		insert(FieldChar.of(doc, NodeType.FIELD_SEPARATOR));
		insert(new Run(doc, text));
		return new Field(start, (FieldEnd) insert(FieldChar.of(doc, NodeType.FIELD_END)), code);
	}

	/** Imports the HTML at the cursor: its first paragraph joins the current one, further blocks follow it. */
	public void insertHtml(String html, boolean useBuilderFormatting) {
		// useBuilderFormatting is ignored, while Aspose.Words applies the builder's formatting to
		// the inserted HTML when it is true.
		List<Node> blocks = Html.blocks(doc, html);
		int i = 0;
		if (!blocks.isEmpty() && blocks.get(0) instanceof Paragraph) {
			for (Node n : (Paragraph) blocks.get(i++)) para.insertBefore(n, before);
		}
		if (i == blocks.size()) return;
		Paragraph tail = insertParagraph();
		for (; i < blocks.size(); i++) tail.getParentNode().insertBefore(blocks.get(i), tail);
		Node last = tail.getPreviousSibling();
		if (last instanceof Paragraph) {
			for (Node n : tail) ((Paragraph) last).appendChild(n);
			tail.remove();
			para = (Paragraph) last;
		}
	}
}
