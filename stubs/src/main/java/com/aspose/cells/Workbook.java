package com.aspose.cells;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;

/**
 * Stand-in for Aspose.Cells' Workbook: an OOXML workbook held by Apache POI, saved as XLSX/XLSM by POI
 * or as a plain PDF (PDFBox, one text line per row, cells separated by " | ").
 */
public class Workbook {

	private static final int XLSX = 6, XLSM = 7, PDF = 13;
	private static final float SIZE = 9, LEADING = 11, MARGIN = 40;

	private final XSSFWorkbook wb;
	private final WorksheetCollection worksheets;

	/** A blank workbook with one sheet. */
	public Workbook() {
		this(new XSSFWorkbook());
	}

	/** Reads an .xlsx/.xlsm file (the content decides, the name may have no extension). */
	public Workbook(String path) {
		// Only OOXML workbooks open, because POI's XSSFWorkbook rejects XLS, CSV and the other
		// formats that Aspose.Cells also reads.
		this(read(() -> new FileInputStream(path)));
	}

	public Workbook(InputStream in) {
		this(read(() -> in));
	}

	private Workbook(XSSFWorkbook wb) {
		this.wb = wb;
		if (wb.getNumberOfSheets() == 0) {
			wb.createSheet("Sheet1");
		}
		worksheets = new WorksheetCollection(wb);
	}

	private static XSSFWorkbook read(Callable<InputStream> source) {
		try (InputStream in = source.call()) {
			return new XSSFWorkbook(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
		}
	}

	public WorksheetCollection getWorksheets() {
		return worksheets;
	}

	/** Recalculates every formula with POI's evaluator; a formula POI cannot evaluate keeps its cached value. */
	public void calculateFormula() {
		var evaluator = wb.getCreationHelper().createFormulaEvaluator();
		for (var sheet : wb) {
			for (var row : sheet) {
				for (var cell : row) {
					if (cell.getCellType() == CellType.FORMULA) {
						try {
							evaluator.evaluateFormulaCell(cell);
						} catch (RuntimeException e) {
							// not supported by POI: the cached value stays
						}
					}
				}
			}
		}
	}

	/** Saves as XLSX (6), XLSM (7) or PDF (13). */
	public void save(OutputStream out, int saveFormat) {
		try {
			if (saveFormat == PDF) {
				savePdf(out);
			} else if (saveFormat == XLSX || saveFormat == XLSM) {
				wb.setWorkbookType(saveFormat == XLSM ? XSSFWorkbookType.XLSM : XSSFWorkbookType.XLSX);
				wb.setForceFormulaRecalculation(true);
				wb.write(out);
			} else {
				// Any other format throws, while Aspose.Cells also saves XLS, CSV, HTML and more.
				throw new IllegalArgumentException("Unsupported save format " + saveFormat);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void savePdf(OutputStream out) throws IOException {
		try (PDDocument pdf = new PDDocument()) {
			PDFont font = PDType1Font.HELVETICA;
			float width = PDRectangle.A4.getWidth() - 2 * MARGIN;
			for (Worksheet sheet : worksheets) {
				PDPageContentStream page = null;
				float y = 0;
				Range range = sheet.getCells().getMaxDisplayRange();
				for (int i = 0; i < range.getRowCount(); i++) {
					List<String> values = new ArrayList<>();
					for (int j = 0; j < range.getColumnCount(); j++) {
						values.add(range.get(i, j).getStringValue());
					}
					while (!values.isEmpty() && values.get(values.size() - 1).isEmpty()) {
						values.remove(values.size() - 1);
					}
					for (String line : wrap(font, ansi(String.join(" | ", values)), width)) {
						if (page == null || y < MARGIN) {
							if (page != null) {
								page.close();
							}
							PDPage p = new PDPage(PDRectangle.A4);
							pdf.addPage(p);
							page = new PDPageContentStream(pdf, p);
							page.setFont(font, SIZE);
							y = p.getMediaBox().getHeight() - MARGIN;
						}
						page.beginText();
						page.newLineAtOffset(MARGIN, y);
						page.showText(line);
						page.endText();
						y -= LEADING;
					}
				}
				if (page != null) {
					page.close();
				}
			}
			if (pdf.getNumberOfPages() == 0) {
				pdf.addPage(new PDPage(PDRectangle.A4));
			}
			pdf.save(out);
		}
	}

	/** Whitespace becomes a space, characters the standard font cannot show become '?'. */
	private static String ansi(String text) {
		StringBuilder b = new StringBuilder();
		text.codePoints().forEach(cp -> b.appendCodePoint(Character.isWhitespace(cp) || Character.isSpaceChar(cp) ? ' '
				: WinAnsiEncoding.INSTANCE.contains(GlyphList.getAdobeGlyphList().codePointToName(cp)) ? cp : '?'));
		return b.toString();
	}

	private static List<String> wrap(PDFont font, String text, float width) throws IOException {
		List<String> lines = new ArrayList<>();
		float x = 0;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			float w = font.getStringWidth(text.substring(i, i + 1)) * SIZE / 1000;
			if (x + w > width && i > start) {
				lines.add(text.substring(start, i));
				start = i;
				x = 0;
			}
			x += w;
		}
		lines.add(text.substring(start));
		return lines;
	}
}
