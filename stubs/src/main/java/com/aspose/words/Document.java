package com.aspose.words;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Stand-in for Aspose.Words Document: sections of an in-memory node tree, loaded from DOCX/DOCM/DOTX/DOTM (POI),
 * HTML, or the plain text of ODT/RTF (format taken from the content), and saved as OOXML, PDF, HTML, RTF, ODT, SVG
 * or PNG.
 */
public class Document extends DocumentBase {
	/** The OOXML package the document was read from; its styles, numbering, properties and media are kept on saving. */
	byte[] source;
	private String fileName;

	public Document() {
		appendChild(blankSection());
	}

	public Document(String path) {
		this(read(path), null);
		fileName = path;
	}

	public Document(InputStream stream, LoadOptions options) {
		this(readAll(stream), options);
	}

	private Document(byte[] data, LoadOptions options) {
		int format = LoadFormat.AUTO;
		if (options != null) {
			resourceLoadingCallback = options.resourceLoadingCallback;
			format = options.loadFormat;
		}
		if (format == LoadFormat.AUTO) format = detect(data);
		if (format == LoadFormat.DOCX) Docx.read(this, data);
		else if (format == LoadFormat.HTML) Html.read(this, new String(data, StandardCharsets.UTF_8));
		else Export.readText(this, data, format);
		if (getSections().getCount() == 0) appendChild(blankSection());
	}

	private static byte[] read(String path) {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static byte[] readAll(InputStream in) {
		try {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Tells the format from the content: zip package (OOXML or ODT), RTF, HTML or text. */
	static int detect(byte[] data) {
		String s = new String(data, StandardCharsets.ISO_8859_1);
		// No binary DOC is recognised, so such a file is never read as DOC, unlike Aspose.Words,
		// which loads it.
		if (s.startsWith("PK")) return s.contains("application/vnd.oasis.opendocument") ? LoadFormat.ODT : LoadFormat.DOCX;
		String head = s.substring(0, Math.min(s.length(), 2048)).replace("\u00ef\u00bb\u00bf", "").trim().toLowerCase();
		if (head.startsWith("{\\rtf")) return LoadFormat.RTF;
		return head.startsWith("<") || head.matches("(?s).*<(html|body|p|br|div)\\b.*") ? LoadFormat.HTML : LoadFormat.TEXT;
	}

	Section blankSection() {
		Section s = new Section(this);
		((Body) s.appendChild(new Body(this))).appendChild(new Paragraph(this));
		return s;
	}

	@Override
	public int getNodeType() {
		return NodeType.DOCUMENT;
	}

	public NodeCollection<Section> getSections() {
		return typed(NodeType.SECTION);
	}

	public Section getLastSection() {
		return (Section) getLastChild();
	}

	public void appendDocument(Document src, int importFormatMode) {
		NodeImporter importer = new NodeImporter(src, this, importFormatMode);
		for (Section s : src.getSections()) appendChild(importer.importNode(s, true));
	}

	/** Fields keep their last result: recalculating PAGE, TOC and the like needs page layout, which is not rebuilt. */
	public void updateFields() {
	}

	public String getOriginalFileName() {
		return fileName;
	}

	public void save(String path) {
		String ext = path.substring(path.lastIndexOf('.') + 1).toUpperCase();
		int format = SaveFormat.DOCX;
		for (java.lang.reflect.Field f : SaveFormat.class.getFields()) if (f.getName().equals(ext)) try {
			format = f.getInt(null);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		try (OutputStream out = new FileOutputStream(path)) {
			save(out, format);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void save(OutputStream out, SaveOptions options) {
		// Only the save format and, for SVG, exportEmbeddedImages are read, while Aspose.Words
		// applies every other setting of the options too.
		save(out, options.getSaveFormat(), !(options instanceof SvgSaveOptions) || ((SvgSaveOptions) options).exportEmbeddedImages);
	}

	public void save(OutputStream out, int saveFormat) {
		save(out, saveFormat, true);
	}

	private void save(OutputStream out, int saveFormat, boolean images) {
		try {
			switch (saveFormat) {
				case SaveFormat.DOCX: case SaveFormat.DOCM: case SaveFormat.DOTX: case SaveFormat.DOTM: Docx.write(this, out); break;
				case SaveFormat.PDF: Export.pdf(this, out); break;
				case SaveFormat.HTML: out.write(Html.write(this).getBytes(StandardCharsets.UTF_8)); break;
				case SaveFormat.RTF: out.write(Export.rtf(this).getBytes(StandardCharsets.US_ASCII)); break;
				case SaveFormat.ODT: Export.odt(this, out); break;
				case SaveFormat.SVG: Export.svg(this, out, images); break;
				case SaveFormat.PNG: Export.png(this, out); break;
				// DOC, TXT and every other format not listed throw, while Aspose.Words also saves
				// them.
				default: throw new IllegalArgumentException("Unsupported save format " + saveFormat);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Bytes of an image or other resource: through the resource loading callback if set, else from the URL, data URI or file. */
	byte[] loadResource(String uri) {
		try {
			if (resourceLoadingCallback != null) {
				ResourceLoadingArgs args = new ResourceLoadingArgs(uri);
				int action = resourceLoadingCallback.resourceLoading(args);
				if (action == ResourceLoadingAction.SKIP) return null;
				if (action == ResourceLoadingAction.USER_PROVIDED) return args.data;
			}
			if (uri.startsWith("data:")) return Base64.getDecoder().decode(uri.substring(uri.indexOf(',') + 1));
			if (uri.matches("(?i)(https?|file|ftp):.*")) try (InputStream in = new URL(uri).openStream()) {
				return in.readAllBytes();
			}
			return Files.readAllBytes(Paths.get(uri));
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot load " + uri, e);
		}
	}

	/** A new picture shape of the given image, sized from its pixels at 96 dpi. */
	Shape picture(byte[] data) {
		Shape s = new Shape(this);
		s.image = data;
		try {
			java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new ByteArrayInputStream(data));
			if (img == null) throw new IllegalArgumentException("The image type is not supported.");
			s.width = img.getWidth() * 0.75;
			s.height = img.getHeight() * 0.75;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return s;
	}
}
