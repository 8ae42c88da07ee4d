/*
 * Shared finishing steps for the Word and Excel converters. The watermark and error methods append
 * plain text after the existing content: a new paragraph in Word, a cell below the used range in
 * Excel. includeAttachments works on finished output bytes. It parses the attachment list from the
 * fields map, loads the output as a PDF, adds each attachment as an embedded file and rewrites the
 * stream only when at least one was added.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.document;

import com.aspose.cells.Range;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.words.Body;
import com.aspose.words.Document;
import com.aspose.words.Paragraph;
import com.aspose.words.Run;
import com.aspose.words.Section;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.dto.AttachmentDTO;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

/**
 * Common part of the Word and Excel converters: trial watermark, error report written into the
 * template, and issue attachments embedded into a PDF result.
 */
public abstract class DocumentBuilderBase {

	/**
	 * Used only to report failures while embedding attachments.
	 */
	private static final Logger LOGGER = Logger.getLogger(DocumentBuilderBase.class);

	/**
	 * Adds the trial text at the end of every section.
	 */
	protected void writeWaterMark(Document doc) {
		// One paragraph per section, so every section's body ends with the text.
		for (Section section : doc.getSections()) {
			appendParagraph(section.getBody(), XporterBuilderUtils.WATERMARK_TEXT);
		}
	}

	/**
	 * Adds the trial text below the used cells of every worksheet.
	 */
	protected void writeWaterMark(Workbook workbook) {
		// The worksheet collection yields Object, hence the cast.
		for (Object sheet : workbook.getWorksheets()) {
			writeBelow((Worksheet) sheet, XporterBuilderUtils.WATERMARK_TEXT);
		}
	}

	/**
	 * Writes the error at the end of the document, which is then saved instead of the result.
	 */
	protected void writeError(Exception error, Document doc) {
		// Only the last section receives the error text.
		appendParagraph(doc.getLastSection().getBody(), errorText(error));
	}

	/**
	 * Writes the error below the used cells of the first worksheet, which is then saved instead of
	 * the result.
	 */
	protected void writeError(Exception error, Workbook workbook) {
		// Only the first worksheet, index 0, receives the error text.
		writeBelow(workbook.getWorksheets().get(0), errorText(error));
	}

	/**
	 * Embeds the issue attachments (field "AttachmentsResources", a JSON list of AttachmentDTO)
	 * as file attachments of the PDF held in out. Output that is no PDF is left as it is.
	 */
	protected static void includeAttachments(ByteArrayOutputStream out, ComponentContainer componentContainer,
			Map<String, Object> fields) {
		// With no fields map or no attachment entry, the output is left untouched and no PDF
		// parsing happens.
		if (fields == null || fields.get("AttachmentsResources") == null) {
			return;
		}
		// The date format must match the one used when the JSON list was written, or date fields
		// in AttachmentDTO will not parse.
		List<AttachmentDTO> attachments = new GsonBuilder().setDateFormat(XporterBuilderUtils.ISO_8601_COMP_FORMAT).create()
				.fromJson(fields.get("AttachmentsResources").toString(), new TypeToken<List<AttachmentDTO>>() {
				}.getType());
		// Non-PDF bytes make load throw IOException, which is logged below, and out keeps its
		// content. try-with-resources closes the document on every path.
		try (PDDocument pdf = PDDocument.load(out.toByteArray())) {
			Map<String, PDComplexFileSpecification> files = new LinkedHashMap<>();
			for (AttachmentDTO attachment : attachments) {
				File file = attachment.getFilePath() == null ? null : new File(attachment.getFilePath());
				// A local file that exists and is a regular file wins. Otherwise the URL is loaded
				// with the user's rights through the resource manager.
				byte[] data = file != null && file.isFile() ? Files.readAllBytes(file.toPath())
						: componentContainer.getResourceManager().loadResource(attachment.getUrl());
				// Attachments whose bytes cannot be found are skipped without notice.
				if (data != null) {
					PDEmbeddedFile embedded = new PDEmbeddedFile(pdf, new ByteArrayInputStream(data));
					embedded.setSize(data.length);
					PDComplexFileSpecification spec = new PDComplexFileSpecification();
					spec.setFile(attachment.getName());
					spec.setFileUnicode(attachment.getName());
					spec.setEmbeddedFile(embedded);
					String key = attachment.getName();
					// Makes duplicate names unique inside the name tree: "a.txt", "a.txt (2)",
					// "a.txt (3)". The file specification keeps the plain name.
					for (int n = 2; files.containsKey(key); n++) {
						key = attachment.getName() + " (" + n + ")";
					}
					files.put(key, spec);
				}
			}
			// The stream is cleared and rewritten only when something was embedded, so a list
			// where nothing could be loaded leaves the PDF bytes unchanged.
			if (!files.isEmpty()) {
				PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
				tree.setNames(files);
				PDDocumentNameDictionary names = new PDDocumentNameDictionary(pdf.getDocumentCatalog());
				names.setEmbeddedFiles(tree);
				pdf.getDocumentCatalog().setNames(names);
				// reset must come before save, or the new PDF would be appended after the old
				// bytes.
				out.reset();
				pdf.save(out);
			}
		} catch (IOException e) {
			LOGGER.error("Attachments could not be added to the document.", e);
		}
	}

	private static String errorText(Exception error) {
		// The exception's toString, that is its class name and message, follows the fixed prefix.
		return "An error has occurred while Xporter was generating the report: " + error;
	}

	private static void appendParagraph(Body body, String text) {
		// Nodes are created for the body's own document, because Aspose nodes can only be inserted
		// into the document that created them.
		Paragraph paragraph = new Paragraph(body.getDocument());
		paragraph.appendChild(new Run(body.getDocument(), text));
		body.appendChild(paragraph);
	}

	private static void writeBelow(Worksheet sheet, String text) {
		Range used = sheet.getCells().getMaxDisplayRange();
		// An empty sheet gives no range, and the text goes to the first row. For a used range five
		// rows tall, the text goes to row index 6, one row below the count.
		sheet.getCells().get(used == null ? 0 : used.getRowCount() + 1, 0).setValue(text);
	}
}
