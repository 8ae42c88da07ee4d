package com.aspose.words;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.TextNode;

/**
 * HTML import (through jsoup: paragraphs, b/i/u/colour runs, links as HYPERLINK fields, pictures, tables, lists,
 * line breaks) and plain HTML export of the Aspose.Words stand-in.
 */
final class Html {
	private static final Pattern COLOR = Pattern.compile("color\\s*:\\s*#([0-9a-fA-F]{6})");
	private final Document doc;
	private final List<Node> out;
	private Paragraph cur;
	private Font font = new Font();

	private Html(Document doc, List<Node> out) {
		this.doc = doc;
		this.out = out;
	}

	/** The blocks (paragraphs and tables) of an HTML text. */
	static List<Node> blocks(Document doc, String html) {
		List<Node> l = new ArrayList<>();
		new Html(doc, l).walk(Jsoup.parse(html).body());
		return l;
	}

	static void read(Document doc, String html) {
		Section s = doc.blankSection();
		Body body = s.getBody();
		List<Node> blocks = blocks(doc, html);
		if (!blocks.isEmpty()) body.getFirstChild().remove();
		for (Node n : blocks) body.appendChild(n);
		doc.appendChild(s);
	}

	private void add(Node n) {
		if (cur == null) out.add(cur = new Paragraph(doc));
		cur.appendChild(n);
	}

	private void walk(org.jsoup.nodes.Node node) {
		for (org.jsoup.nodes.Node c : node.childNodes()) {
			if (c instanceof TextNode) {
				String t = ((TextNode) c).text();
				if (cur != null || !t.isBlank()) add(run(t));
			}
			if (!(c instanceof Element)) continue;
			Element e = (Element) c;
			String tag = e.normalName();
			Font saved = font;
			font = font.copy();
			Matcher m = COLOR.matcher(e.attr("style") + ";color:" + e.attr("color"));
			if (m.find()) font.color = new Color(Integer.parseInt(m.group(1), 16));
			if (tag.matches("b|strong|th|h\\d")) font.bold = true;
			if (tag.matches("i|em")) font.italic = true;
			if (tag.equals("u")) font.underline = 1;
			boolean block = tag.matches("p|div|h\\d|li|pre|blockquote|ul|ol|dl|dt|dd|section|article|header|footer|hr");
			if (block) cur = null;
			if (tag.equals("br")) add(new Run(doc, "\u000b"));
			else if (tag.equals("img")) image(e);
			else if (tag.equals("table")) {
				out.add(table(e));
				cur = null;
			} else if (tag.equals("a") && e.hasAttr("href")) {
				add(FieldChar.of(doc, NodeType.FIELD_START));
				add(new Run(doc, " HYPERLINK \"" + e.attr("href") + "\" "));
				add(FieldChar.of(doc, NodeType.FIELD_SEPARATOR));
				font.color = Color.BLUE;
				font.underline = 1;
				walk(e);
				add(FieldChar.of(doc, NodeType.FIELD_END));
			} else if (!tag.matches("script|style|head|title")) {
				if (tag.equals("li")) add(run(e.parent() != null && e.parent().normalName().equals("ol") ? (e.elementSiblingIndex() + 1) + ". " : "\u2022 "));
				walk(e);
			}
			if (block) cur = null;
			font = saved;
		}
	}

	private Run run(String text) {
		Run r = new Run(doc, text);
		r.font = font.copy();
		return r;
	}

	private void image(Element e) {
		try {
			Shape s = doc.picture(doc.loadResource(e.attr("src")));
			double w = s.width, h = s.height;
			if (e.attr("width").matches("\\d+")) s.width = Integer.parseInt(e.attr("width")) * 0.75;
			if (e.attr("height").matches("\\d+")) s.height = Integer.parseInt(e.attr("height")) * 0.75;
			else if (s.width != w && w > 0) s.height = h * s.width / w;
			add(s);
		} catch (RuntimeException ex) {
			// a picture that cannot be loaded is left out, as a broken image would be
		}
	}

	private Table table(Element t) {
		Table table = new Table(doc);
		for (Element tr : t.select("tr")) {
			if (tr.closest("table") != t) continue;
			Row row = (Row) table.appendChild(new Row(doc));
			for (Element td : tr.children()) {
				if (!td.normalName().matches("td|th")) continue;
				Cell cell = (Cell) row.appendChild(new Cell(doc));
				List<Node> l = new ArrayList<>();
				Html h = new Html(doc, l);
				h.font = font.copy();
				if (td.normalName().equals("th")) h.font.bold = true;
				h.walk(td);
				for (Node n : l) cell.appendChild(n);
				if (!(cell.getLastChild() instanceof Paragraph)) cell.appendChild(new Paragraph(doc));
			}
		}
		return table;
	}

	// ---------------------------------------------------------------- export

	static String write(Document d) {
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>\n");
		for (Section s : d.getSections()) blocks(s.getBody(), sb);
		return sb.append("</body></html>").toString();
	}

	private static StringBuilder blocks(CompositeNode from, StringBuilder sb) {
		for (Node n : from) {
			if (n instanceof Table) {
				sb.append("<table border=\"1\">");
				for (Row r : ((Table) n).getRows()) {
					sb.append("<tr>");
					for (Cell c : r.getCells()) blocks(c, sb.append("<td>")).append("</td>");
					sb.append("</tr>");
				}
				sb.append("</table>\n");
			} else if (n instanceof Paragraph) {
				sb.append("<p>");
				boolean code = false, link = false;
				for (Node k : (Paragraph) n) {
					int t = k.getNodeType();
					if (t == NodeType.FIELD_START) code = true;
					else if (t == NodeType.FIELD_END && link) {
						sb.append("</a>");
						link = false;
					} else if (t != NodeType.RUN) code = false;
					if (k instanceof Shape && ((Shape) k).image != null) {
						Shape s = (Shape) k;
						sb.append("<img src=\"data:image;base64,").append(Base64.getEncoder().encodeToString(s.image)).append("\" width=\"")
								.append(Math.round(s.width / 0.75)).append("\" height=\"").append(Math.round(s.height / 0.75)).append("\">");
					}
					if (t != NodeType.RUN) continue;
					Run r = (Run) k;
					Matcher m = Pattern.compile("HYPERLINK\\s+\"([^\"]*)\"").matcher(r.text);
					if (code && m.find()) {
						sb.append("<a href=\"").append(Entities.escape(m.group(1))).append("\">");
						link = true;
					}
					if (code) continue;
					String text = Entities.escape(r.text).replaceAll("[\u000b\r\n]", "<br>").replace("\f", "");
					if (r.font.isBold()) text = "<b>" + text + "</b>";
					if (Boolean.TRUE.equals(r.font.italic)) text = "<i>" + text + "</i>";
					if (r.font.underline != null && r.font.underline > 0 && !link) text = "<u>" + text + "</u>";
					sb.append(text);
				}
				sb.append("</p>\n");
			}
		}
		return sb;
	}
}
