package com.aspose.words;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.model.XWPFHeaderFooterPolicy;
import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.xb.xmlschema.SpaceAttribute;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHdrFtr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHdrFtr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STSectionMark;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * OOXML reading and writing of the Aspose.Words stand-in through Apache POI: paragraphs, runs (text, bold, italic,
 * underline, size, colour, font), fields, tables, sections with headers/footers and pictures.
 * Property elements of the source (styles, numbering, spacing, page setup) are kept opaque and written back, and the
 * source package (styles, numbering, document properties, media) is the base of the saved one.
 */
final class Docx {
	private final Document d;
	private final XWPFDocument x;

	private Docx(Document d, XWPFDocument x) {
		this.d = d;
		this.x = x;
	}

	// ---------------------------------------------------------------- XML helpers

	static List<XmlObject> kids(XmlObject o) {
		List<XmlObject> l = new ArrayList<>();
		XmlCursor c = o.newCursor();
		if (c.toFirstChild()) do l.add(c.getObject()); while (c.toNextSibling());
		c.close();
		return l;
	}

	static String name(XmlObject o) {
		return o.getDomNode().getLocalName();
	}

	static XmlObject child(XmlObject o, String name) {
		if (o != null) for (XmlObject k : kids(o)) if (name(k).equals(name)) return k;
		return null;
	}

	static String attr(XmlObject o, String name) {
		return o == null ? null : attr(o.getDomNode(), name);
	}

	private static String attr(org.w3c.dom.Node n, String name) {
		NamedNodeMap m = n.getAttributes();
		for (int i = 0; m != null && i < m.getLength(); i++) if (name.equals(m.item(i).getLocalName())) return m.item(i).getNodeValue();
		return null;
	}

	private static NodeList desc(XmlObject o, String name) {
		return ((org.w3c.dom.Element) o.getDomNode()).getElementsByTagNameNS("*", name);
	}

	private static String text(XmlObject o) {
		XmlCursor c = o.newCursor();
		String s = c.getTextValue();
		c.close();
		return s;
	}

	private static void remove(XmlObject o) {
		XmlCursor c = o.newCursor();
		c.removeXml();
		c.close();
	}

	/** Appends copies of the kept source property elements to a new (empty) element. */
	private static void props(XmlObject target, List<Object> xml) {
		XmlCursor t = target.newCursor();
		t.toEndToken();
		for (Object o : xml) {
			XmlCursor s = ((XmlObject) o).newCursor();
			s.copyXml(t);
			s.close();
		}
		t.close();
	}

	// ---------------------------------------------------------------- reading

	static void read(Document d, byte[] data) {
		try (XWPFDocument x = new XWPFDocument(new ByteArrayInputStream(data))) {
			d.source = data;
			Docx r = new Docx(d, x);
			Section s = null;
			for (XmlObject k : kids(x.getDocument().getBody())) {
				if (s == null) s = (Section) d.appendChild(new Section(d));
				if (s.getBody() == null) s.appendChild(new Body(d));
				XmlObject sectPr = name(k).equals("sectPr") ? k : child(child(k, "pPr"), "sectPr");
				if (!name(k).equals("sectPr")) r.block(k, s.getBody(), x, true);
				if (sectPr != null) {
					if (!s.getBody().hasChildNodes()) s.getBody().appendChild(new Paragraph(d));
					r.section(s, sectPr);
					s = null;
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void section(Section s, XmlObject sectPr) {
		s.xml.add(sectPr);
		if ("continuous".equals(attr(child(sectPr, "type"), "val"))) s.pageSetup.sectionStart = SectionStart.CONTINUOUS;
		String cols = attr(child(sectPr, "cols"), "num");
		if (cols != null) s.pageSetup.columns.count = Integer.parseInt(cols);
		for (XmlObject ref : kids(sectPr)) {
			POIXMLDocumentPart part = name(ref).endsWith("Reference") ? x.getRelationById(attr(ref, "id")) : null;
			if (!(part instanceof XWPFHeaderFooter)) continue;
			HeaderFooter hf = new HeaderFooter(d, name(ref).startsWith("header"), attr(ref, "type"));
			for (XmlObject k : kids(((XWPFHeaderFooter) part)._getHdrFtr())) block(k, hf, part, false);
			s.insertBefore(hf, s.getBody());
		}
	}

	private void block(XmlObject k, CompositeNode into, POIXMLDocumentPart part, boolean body) {
		switch (name(k)) {
			case "p":
				Paragraph p = (Paragraph) into.appendChild(new Paragraph(d));
				for (XmlObject c : kids(k)) if (name(c).equals("pPr")) {
					p.xml.add(c);
					String jc = attr(child(c, "jc"), "val");
					if (jc != null) p.format.alignment = jc.equals("center") ? 1 : jc.matches("right|end") ? 2 : jc.matches("both|distribute") ? 3 : 0;
				}
				inline(k, p, part, body);
				break;
			case "tbl":
				Table t = (Table) into.appendChild(new Table(d));
				for (XmlObject tr : kids(k)) {
					if (!name(tr).equals("tr")) {
						t.xml.add(tr);
						continue;
					}
					Row row = (Row) t.appendChild(new Row(d));
					for (XmlObject tc : kids(tr)) {
						if (!name(tc).equals("tc")) {
							row.xml.add(tc);
							continue;
						}
						Cell cell = (Cell) row.appendChild(new Cell(d));
						for (XmlObject c : kids(tc)) if (name(c).equals("tcPr")) cell.xml.add(c);
						else block(c, cell, part, body);
					}
				}
				break;
			case "sdt":
				for (XmlObject c : kids(child(k, "sdtContent"))) block(c, into, part, body);
				break;
			default:
		}
	}

	private void inline(XmlObject container, Paragraph p, POIXMLDocumentPart part, boolean body) {
		for (XmlObject k : kids(container)) {
			switch (name(k)) {
				case "r":
					run(k, p, part, body);
					break;
				case "hyperlink":
				case "fldSimple":
					String code = attr(k, "instr");
					if (code == null) {
						String id = attr(k, "id");
						code = " HYPERLINK " + (id == null ? "\\l \"" + attr(k, "anchor") : "\"" + part.getPackagePart().getRelationship(id).getTargetURI()) + "\" ";
					}
					p.appendChild(FieldChar.of(d, NodeType.FIELD_START));
					p.appendChild(new Run(d, code));
					p.appendChild(FieldChar.of(d, NodeType.FIELD_SEPARATOR));
					inline(k, p, part, body);
					p.appendChild(FieldChar.of(d, NodeType.FIELD_END));
					break;
				case "smartTag": case "ins": case "customXml": case "sdtContent":
					inline(k, p, part, body);
					break;
				case "sdt":
					inline(child(k, "sdtContent"), p, part, body);
					break;
				default:
			}
		}
	}

	private void run(XmlObject r, Paragraph p, POIXMLDocumentPart part, boolean body) {
		XmlObject rpr = child(r, "rPr");
		Font font = font(rpr);
		StringBuilder sb = new StringBuilder();
		for (XmlObject k : kids(r)) {
			String n = name(k);
			if (n.equals("t") || n.equals("instrText")) sb.append(text(k));
			else if (n.equals("tab")) sb.append('\t');
			else if (n.equals("br") || n.equals("cr")) sb.append("page".equals(attr(k, "type")) ? "\f" : "\u000b");
			else if (n.equals("noBreakHyphen")) sb.append('-');
			else if (n.matches("fldChar|drawing|pict|object")) {
				flush(sb, p, font, rpr);
				p.appendChild(n.equals("fldChar") ? FieldChar.of(d, NodeType.FIELD_START + "begin separate end".indexOf(attr(k, "fldCharType")) / 6)
						: shape(r, k, part, body));
			}
		}
		flush(sb, p, font, rpr);
	}

	private void flush(StringBuilder sb, Paragraph p, Font font, XmlObject rpr) {
		if (sb.length() == 0) return;
		Run run = (Run) p.appendChild(new Run(d, sb.toString()));
		run.font = font.copy();
		if (rpr != null) run.xml.add(rpr);
		sb.setLength(0);
	}

	private static Font font(XmlObject rpr) {
		Font f = new Font();
		if (rpr != null) for (XmlObject k : kids(rpr)) {
			String v = attr(k, "val");
			boolean on = v == null || !v.matches("0|false|off");
			switch (name(k)) {
				case "b": f.bold = on; break;
				case "i": f.italic = on; break;
				case "u": f.underline = "none".equals(v) ? 0 : 1; break;
				case "sz": f.size = Integer.parseInt(v) / 2.0; break;
				case "color": if (v != null && v.matches("[0-9A-Fa-f]{6}")) f.color = new Color(Integer.parseInt(v, 16)); break;
				case "rFonts": f.name = attr(k, "ascii"); break;
				default:
			}
		}
		return f;
	}

	private Shape shape(XmlObject r, XmlObject k, POIXMLDocumentPart part, boolean body) {
		Shape s = new Shape(d);
		NodeList ext = desc(k, "extent"), blip = desc(k, "blip"), ole = desc(k, "OLEObject"), vml = desc(k, "shape");
		if (ext.getLength() > 0) {
			s.width = Long.parseLong(attr(ext.item(0), "cx")) / 12700.0;
			s.height = Long.parseLong(attr(ext.item(0), "cy")) / 12700.0;
		} else if (vml.getLength() > 0) {
			Matcher m = Pattern.compile("width:([\\d.]+)pt;\\s*height:([\\d.]+)pt").matcher(String.valueOf(attr(vml.item(0), "style")));
			if (m.find()) {
				s.width = Double.parseDouble(m.group(1));
				s.height = Double.parseDouble(m.group(2));
			}
		}
		s.chart = desc(k, "chart").getLength() > 0;
		try {
			if (ole.getLength() > 0) {
				PackagePart pp = part.getPackagePart();
				try (InputStream in = pp.getRelatedPart(pp.getRelationship(attr(ole.item(0), "id"))).getInputStream()) {
					s.ole = new OleFormat(attr(ole.item(0), "ProgID"), in.readAllBytes());
				}
			} else if (!s.chart && blip.getLength() > 0 && part.getRelationById(attr(blip.item(0), "embed")) instanceof XWPFPictureData) {
				s.image = ((XWPFPictureData) part.getRelationById(attr(blip.item(0), "embed"))).getData();
				return s;
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the object of a shape", e);
		}
		if (body) {
			s.raw = r;
			s.rawSource = d.source;
		}
		return s;
	}

	// ---------------------------------------------------------------- writing

	static void write(Document d, OutputStream out) throws IOException {
		try (XWPFDocument x = d.source != null ? new XWPFDocument(new ByteArrayInputStream(d.source)) : new XWPFDocument()) {
			Docx w = new Docx(d, x);
			CTBody body = x.getDocument().getBody();
			for (XmlObject k : kids(body)) remove(k);
			List<Section> sections = new ArrayList<>();
			for (Section s : d.getSections()) sections.add(s);
			for (Section s : sections) {
				CTSectPr sp = s.xml.isEmpty() ? CTSectPr.Factory.newInstance() : (CTSectPr) ((XmlObject) s.xml.get(0)).copy();
				for (XmlObject k : kids(sp)) if (name(k).endsWith("Reference")) remove(k);
				if (s.pageSetup.sectionStart == SectionStart.CONTINUOUS) (sp.isSetType() ? sp.getType() : sp.addNewType()).setVal(STSectionMark.CONTINUOUS);
				else if (sp.isSetType() && sp.getType().getVal() == STSectionMark.CONTINUOUS) sp.unsetType();
				if (s.pageSetup.columns.count != 1 || sp.isSetCols()) (sp.isSetCols() ? sp.getCols() : sp.addNewCols()).setNum(BigInteger.valueOf(s.pageSetup.columns.count));
				XWPFHeaderFooterPolicy policy = new XWPFHeaderFooterPolicy(x, sp);
				for (HeaderFooter hf : s.getHeadersFooters()) {
					STHdrFtr.Enum type = STHdrFtr.Enum.forString(hf.kind == null ? "default" : hf.kind);
					XWPFHeaderFooter part = hf.header ? policy.createHeader(type) : policy.createFooter(type);
					CTHdrFtr ct = part._getHdrFtr();
					for (XmlObject k : kids(ct)) remove(k);
					w.blocks(hf, ct, part);
				}
				w.blocks(s.getBody(), body, x);
				if (s == sections.get(sections.size() - 1)) body.setSectPr(sp);
				else {
					if (!(s.getBody().getLastChild() instanceof Paragraph)) body.addNewP();
					CTP last = body.getPArray(body.sizeOfPArray() - 1);
					(last.isSetPPr() ? last.getPPr() : last.addNewPPr()).setSectPr(sp);
				}
			}
			x.write(out);
		}
	}

	/** Writes the blocks of a story; a cell or header/footer always ends with a paragraph. */
	private void blocks(CompositeNode from, XmlObject into, IBody part) {
		for (Node n : from) {
			if (n instanceof Paragraph) para((Paragraph) n, into instanceof CTBody ? ((CTBody) into).addNewP() : into instanceof CTTc ? ((CTTc) into).addNewP() : ((CTHdrFtr) into).addNewP(), part);
			else if (n instanceof Table) table((Table) n, into instanceof CTBody ? ((CTBody) into).addNewTbl() : into instanceof CTTc ? ((CTTc) into).addNewTbl() : ((CTHdrFtr) into).addNewTbl(), part);
		}
		if (!(from instanceof Body) && !(from.getLastChild() instanceof Paragraph)) para(new Paragraph(d), into instanceof CTTc ? ((CTTc) into).addNewP() : ((CTHdrFtr) into).addNewP(), part);
	}

	private void table(Table t, CTTbl ct, IBody part) {
		props(ct, t.xml);
		if (t.xml.isEmpty()) {
			CTTblBorders b = ct.addNewTblPr().addNewTblBorders();
			for (org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder e : new org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder[] {
					b.addNewTop(), b.addNewLeft(), b.addNewBottom(), b.addNewRight(), b.addNewInsideH(), b.addNewInsideV()}) e.setVal(STBorder.SINGLE);
		}
		for (Row row : t.getRows()) {
			CTRow tr = ct.addNewTr();
			props(tr, row.xml);
			for (Cell cell : row.getCells()) {
				CTTc tc = tr.addNewTc();
				props(tc, cell.xml);
				blocks(cell, tc, part);
			}
		}
	}

	private void para(Paragraph p, CTP ct, IBody part) {
		props(ct, p.xml);
		if (ct.isSetPPr() && ct.getPPr().isSetSectPr()) ct.getPPr().unsetSectPr();
		XWPFParagraph xp = new XWPFParagraph(ct, part);
		if (p.format.alignment != null) xp.setAlignment(new ParagraphAlignment[] {ParagraphAlignment.LEFT, ParagraphAlignment.CENTER, ParagraphAlignment.RIGHT,
				ParagraphAlignment.BOTH}[p.format.alignment & 3]);
		boolean code = false;
		for (Node n : p) {
			if (n instanceof FieldChar) {
				int type = n.getNodeType();
				code = type == NodeType.FIELD_START;
				ct.addNewR().addNewFldChar().setFldCharType(type == NodeType.FIELD_START ? STFldCharType.BEGIN : type == NodeType.FIELD_END ? STFldCharType.END : STFldCharType.SEPARATE);
			} else if (n instanceof Run) {
				run((Run) n, xp.createRun(), code);
			} else if (n instanceof Shape) {
				Shape s = (Shape) n;
				if (s.raw != null && s.rawSource == d.source && part == x) {
					XmlCursor src = ((XmlObject) s.raw).newCursor(), dst = ct.newCursor();
					dst.toEndToken();
					src.copyXml(dst);
					src.close();
					dst.close();
				} else if (s.image != null) try {
					byte[] b = s.image;
					int type = b[0] == (byte) 0x89 ? XWPFDocument.PICTURE_TYPE_PNG : b[0] == (byte) 0xFF ? XWPFDocument.PICTURE_TYPE_JPEG
							: b[0] == 'G' ? XWPFDocument.PICTURE_TYPE_GIF : b[0] == 'B' ? XWPFDocument.PICTURE_TYPE_BMP : XWPFDocument.PICTURE_TYPE_PNG;
					xp.createRun().addPicture(new ByteArrayInputStream(b), type, "image", Units.toEMU(s.width), Units.toEMU(s.height));
				} catch (org.apache.poi.openxml4j.exceptions.InvalidFormatException | IOException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	private static void run(Run run, XWPFRun xr, boolean code) {
		CTR r = xr.getCTR();
		props(r, run.xml);
		Font f = run.font;
		if (f.bold != null) xr.setBold(f.bold);
		if (f.italic != null) xr.setItalic(f.italic);
		if (f.underline != null) xr.setUnderline(f.underline == 0 ? UnderlinePatterns.NONE : UnderlinePatterns.SINGLE);
		if (f.size != null) xr.setFontSize(f.size);
		if (f.color != null) xr.setColor(String.format("%06X", f.color.getRGB() & 0xFFFFFF));
		if (f.name != null) xr.setFontFamily(f.name);
		Matcher m = Pattern.compile("[^\t\u000b\f\r\n]+|.", Pattern.DOTALL).matcher(run.text);
		while (m.find()) {
			String s = m.group();
			if (s.equals("\t")) r.addNewTab();
			else if (s.equals("\f")) r.addNewBr().setType(STBrType.PAGE);
			else if (s.length() == 1 && "\u000b\r\n".contains(s)) r.addNewBr();
			else {
				CTText t = code ? r.addNewInstrText() : r.addNewT();
				t.setStringValue(s);
				t.setSpace(SpaceAttribute.Space.PRESERVE);
			}
		}
	}
}
