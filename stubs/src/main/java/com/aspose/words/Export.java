package com.aspose.words;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.ToDoubleFunction;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Parser;

/**
 * Plain writers of the Aspose.Words stand-in (page layout is a renderer and is not rebuilt): PDF (PDFBox), PNG of the
 * first page and SVG (java.awt metrics) lay the text out one paragraph after another, table cells separated by " | ",
 * pictures in line, a new page when one is full; RTF and ODT carry paragraphs and tables. ODT and RTF are read as
 * plain text.
 */
final class Export {
	private static final float W = 595, H = 842, MARGIN = 50, SIZE = 11, LEAD = 15;

	/** What a page renderer draws. */
	private interface Painter {
		void page() throws IOException;

		void text(String s, float x, float y) throws IOException;

		void image(Shape s, float x, float y, float w, float h) throws IOException;
	}

	/** The visible text of a paragraph (field codes left out). */
	static String plain(Paragraph p) {
		StringBuilder sb = new StringBuilder();
		boolean code = false;
		for (Node n : p) {
			if (n instanceof FieldChar) code = n.getNodeType() == NodeType.FIELD_START;
			else if (n instanceof Run && !code) sb.append(((Run) n).text);
		}
		return sb.toString();
	}

	/** The lines to lay out: strings, picture shapes and "\f" for a page break. */
	private static List<Object> lines(Document d) {
		List<Object> l = new ArrayList<>();
		for (Section s : d.getSections()) for (Node n : s.getBody()) {
			if (n instanceof Paragraph) {
				for (String line : plain((Paragraph) n).replace("\f", "\u000b\f\u000b").split("[\u000b\r\n]", -1)) l.add(line);
				for (Node shape : ((Paragraph) n).getChildNodes(NodeType.SHAPE, true)) if (((Shape) shape).image != null) l.add(shape);
			} else if (n instanceof Table) for (Row r : ((Table) n).getRows()) {
				List<String> cells = new ArrayList<>();
				for (Cell c : r.getCells()) cells.add(c.getText().replaceAll("[\u0007\r\f\u000b]+", " ").trim());
				l.add(String.join(" | ", cells));
			}
		}
		return l;
	}

	private static void layout(Document d, ToDoubleFunction<String> width, Painter p) throws IOException {
		p.page();
		float y = MARGIN;
		for (Object o : lines(d)) {
			if ("\f".equals(o)) {
				p.page();
				y = MARGIN;
			} else if (o instanceof Shape) {
				Shape s = (Shape) o;
				float w = (float) Math.min(s.width, W - 2 * MARGIN), h = (float) (s.width > 0 ? s.height * w / s.width : s.height);
				if (y + h > H - MARGIN && y > MARGIN) {
					p.page();
					y = MARGIN;
				}
				p.image(s, MARGIN, y, w, h);
				y += h + 4;
			} else for (String line : wrap((String) o, width)) {
				if (y + LEAD > H - MARGIN) {
					p.page();
					y = MARGIN;
				}
				p.text(line, MARGIN, y + SIZE);
				y += LEAD;
			}
		}
	}

	private static List<String> wrap(String text, ToDoubleFunction<String> width) {
		List<String> l = new ArrayList<>();
		String line = "";
		for (String word : text.replace('\t', ' ').split("(?<= )")) {
			if (!line.isEmpty() && width.applyAsDouble(line + word) > W - 2 * MARGIN) {
				l.add(line);
				line = "";
			}
			line += word;
		}
		l.add(line);
		return l;
	}

	static void pdf(Document d, OutputStream out) throws IOException {
		try (PDDocument pdf = new PDDocument()) {
			PDFont font = PDType1Font.HELVETICA;
			PDPageContentStream[] cs = {null};
			layout(d, s -> {
				try {
					return font.getStringWidth(encodable(font, s)) / 1000 * SIZE;
				} catch (IOException e) {
					return s.length() * SIZE / 2;
				}
			}, new Painter() {
				public void page() throws IOException {
					if (cs[0] != null) cs[0].close();
					PDPage page = new PDPage(PDRectangle.A4);
					pdf.addPage(page);
					cs[0] = new PDPageContentStream(pdf, page);
				}

				public void text(String s, float x, float y) throws IOException {
					cs[0].beginText();
					cs[0].setFont(font, SIZE);
					cs[0].newLineAtOffset(x, H - y);
					cs[0].showText(encodable(font, s));
					cs[0].endText();
				}

				public void image(Shape s, float x, float y, float w, float h) throws IOException {
					cs[0].drawImage(PDImageXObject.createFromByteArray(pdf, s.image, "image"), x, H - y - h, w, h);
				}
			});
			cs[0].close();
			pdf.save(out);
		}
	}

	private static String encodable(PDFont font, String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) try {
			font.encode(s.substring(i, i + 1));
			sb.append(s.charAt(i));
		} catch (IllegalArgumentException | IOException e) {
			sb.append('?');
		}
		return sb.toString();
	}

	static void png(Document d, OutputStream out) throws IOException {
		float k = 96f / 72;
		BufferedImage img = new BufferedImage(Math.round(W * k), Math.round(H * k), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.scale(k, k);
		g.setColor(java.awt.Color.BLACK);
		g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, (int) SIZE));
		int[] pages = {0};
		layout(d, s -> g.getFontMetrics().stringWidth(s), new Painter() {
			public void page() {
				pages[0]++;
			}

			public void text(String s, float x, float y) {
				if (pages[0] == 1) g.drawString(s, x, y);
			}

			public void image(Shape s, float x, float y, float w, float h) throws IOException {
				if (pages[0] == 1) g.drawImage(ImageIO.read(new ByteArrayInputStream(s.image)), Math.round(x), Math.round(y), Math.round(w), Math.round(h), null);
			}
		});
		g.dispose();
		ImageIO.write(img, "png", out);
	}

	/** One SVG holding the pages one below the other. */
	static void svg(Document d, OutputStream out, boolean images) throws IOException {
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, (int) SIZE));
		StringBuilder sb = new StringBuilder();
		int[] pages = {0};
		layout(d, s -> g.getFontMetrics().stringWidth(s), new Painter() {
			public void page() {
				sb.append(String.format("<rect x=\"0\" y=\"%d\" width=\"%d\" height=\"%d\" fill=\"white\" stroke=\"gray\"/>\n", (int) H * pages[0]++, (int) W, (int) H));
			}

			public void text(String s, float x, float y) {
				sb.append(String.format("<text x=\"%.1f\" y=\"%.1f\">%s</text>\n", x, y + H * (pages[0] - 1), Entities.escape(s)));
			}

			public void image(Shape s, float x, float y, float w, float h) {
				if (images) sb.append(String.format("<image x=\"%.1f\" y=\"%.1f\" width=\"%.1f\" height=\"%.1f\" href=\"data:image;base64,%s\"/>\n", x,
						y + H * (pages[0] - 1), w, h, Base64.getEncoder().encodeToString(s.image)));
			}
		});
		g.dispose();
		String svg = String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%d\" height=\"%d\" font-family=\"sans-serif\" font-size=\"%d\">\n",
				(int) W, (int) H * pages[0], (int) SIZE) + sb + "</svg>\n";
		out.write(svg.getBytes(StandardCharsets.UTF_8));
	}

	static String rtf(Document d) {
		StringBuilder sb = new StringBuilder("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\fs22\n");
		for (Section s : d.getSections()) for (Node n : s.getBody()) {
			if (n instanceof Paragraph) {
				boolean code = false;
				for (Node k : (Paragraph) n) {
					if (k instanceof FieldChar) code = k.getNodeType() == NodeType.FIELD_START;
					if (!(k instanceof Run) || code) continue;
					Font f = ((Run) k).font;
					sb.append('{').append(f.isBold() ? "\\b " : "").append(Boolean.TRUE.equals(f.italic) ? "\\i " : "")
							.append(f.underline != null && f.underline > 0 ? "\\ul " : "").append(rtfText(((Run) k).text)).append('}');
				}
				sb.append("\\par\n");
			} else if (n instanceof Table) for (Row r : ((Table) n).getRows()) {
				sb.append("\\trowd");
				for (int i = 1; i <= r.getCells().getCount(); i++) sb.append("\\cellx").append(i * 9000 / r.getCells().getCount());
				for (Cell c : r.getCells()) sb.append("\\pard\\intbl ").append(rtfText(c.getText().replaceAll("[\u0007\f]", "").trim())).append("\\cell");
				sb.append("\\row\\pard\n");
			}
		}
		return sb.append('}').toString();
	}

	private static String rtfText(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '\\' || c == '{' || c == '}') sb.append('\\').append(c);
			else if (c == '\t') sb.append("\\tab ");
			else if (c == '\u000b' || c == '\r' || c == '\n') sb.append("\\line ");
			else if (c == '\f') sb.append("\\page ");
			else if (c > 127) sb.append("\\u").append((int) (short) c).append('?');
			else if (c >= 32) sb.append(c);
		}
		return sb.toString();
	}

	static void odt(Document d, OutputStream out) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content"
				+ " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
				+ " xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\" office:version=\"1.2\"><office:body><office:text>");
		for (Section s : d.getSections()) odtBlocks(s.getBody(), sb);
		sb.append("</office:text></office:body></office:document-content>");
		byte[] mime = "application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.US_ASCII);
		ZipOutputStream zip = new ZipOutputStream(out);
		ZipEntry e = new ZipEntry("mimetype");
		e.setMethod(ZipEntry.STORED);
		e.setSize(mime.length);
		CRC32 crc = new CRC32();
		crc.update(mime);
		e.setCrc(crc.getValue());
		zip.putNextEntry(e);
		zip.write(mime);
		zip.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
		zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\""
				+ " manifest:version=\"1.2\"><manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>"
				+ "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/></manifest:manifest>").getBytes(StandardCharsets.UTF_8));
		zip.putNextEntry(new ZipEntry("content.xml"));
		zip.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		zip.finish();
	}

	private static void odtBlocks(CompositeNode from, StringBuilder sb) {
		for (Node n : from) {
			if (n instanceof Paragraph) sb.append("<text:p>").append(Entities.escape(plain((Paragraph) n)).replaceAll("[\u000b\f\r\n]", "<text:line-break/>")
					.replace("\t", "<text:tab/>")).append("</text:p>");
			else if (n instanceof Table) {
				sb.append("<table:table>");
				for (Row r : ((Table) n).getRows()) {
					sb.append("<table:table-row>");
					for (Cell c : r.getCells()) odtBlocks(c, sb.append("<table:table-cell>"));
					sb.append("</table:table-row>");
				}
				sb.append("</table:table>");
			}
			if (from instanceof Cell && n == from.getLastChild()) sb.append("</table:table-cell>");
		}
	}

	/** Reads ODT, RTF or text content as plain paragraphs. */
	static void readText(Document d, byte[] data, int format) {
		String text;
		try {
			if (format == LoadFormat.RTF) {
				javax.swing.text.Document sd = new RTFEditorKit().createDefaultDocument();
				new RTFEditorKit().read(new ByteArrayInputStream(data), sd, 0);
				text = sd.getText(0, sd.getLength());
			} else if (format == LoadFormat.ODT) {
				text = "";
				try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
					for (ZipEntry e; (e = zip.getNextEntry()) != null; ) if (e.getName().equals("content.xml")) {
						StringBuilder sb = new StringBuilder();
						for (org.jsoup.nodes.Element p : Jsoup.parse(new String(zip.readAllBytes(), StandardCharsets.UTF_8), "", Parser.xmlParser()).select("text|p, text|h")) sb.append(p.text()).append('\n');
						text = sb.toString();
					}
				}
			} else text = new String(data, StandardCharsets.UTF_8);
		} catch (IOException | javax.swing.text.BadLocationException e) {
			throw new IllegalStateException("Cannot read the document", e);
		}
		Section s = d.blankSection();
		d.appendChild(s);
		new DocumentBuilder(d).write(text.replaceAll("\n$", ""));
	}
}
