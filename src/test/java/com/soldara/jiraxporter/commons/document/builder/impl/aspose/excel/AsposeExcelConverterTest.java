/*
 * Builds Excel templates from arrays of rows, saves and registers each one on the host, fills it
 * with issues as jdoe through DocumentBuildLookup, and reads the result back as XLSX with POI or
 * as PDF text with PDFBox. export is the only path into the builder. rows and pdfText flatten its
 * output into strings so that each test compares whole sheets or whole texts. Each call writes a
 * new template under a fresh id, so no two exports share a template file.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;
import org.junit.ClassRule;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.XporterExecutionContext;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.utils.DocumentBuildLookup;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;
import com.soldara.jiraxporter.utils.XporterUtils;

import standin.HostRule;

/**
 * Excel templates filled with the host's issues, through the code behind the licence check.
 */
public class AsposeExcelConverterTest {

	@ClassRule
	public static final HostRule HOST = new HostRule();

	/**
	 * Saves a template of the given rows (a row of one cell, a block marker, is merged across the widest row), fills it
	 * with the issues as jdoe and returns the output.
	 */
	static byte[] export(String ext, String fileType, String[][] rows, String... keys) throws Exception {
		// A random UUID serves as the stored file id and, with the extension appended, as the
		// template name; getTemplateExtension later reads that extension to pick the builder.
		String fileId = UUID.randomUUID().toString(), name = fileId + ext;
		File dir = new File(HOST.home(), "ExporterTemplates");
		dir.mkdirs();
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(new File(dir, fileId))) {
			XSSFSheet sheet = wb.createSheet("Issues");
			// The widest row sets the merge width; an empty rows array makes getAsInt throw.
			int width = Arrays.stream(rows).mapToInt(r -> r.length).max().getAsInt();
			for (int i = 0; i < rows.length; i++) {
				Row row = sheet.createRow(i);
				for (int j = 0; j < rows[i].length; j++) {
					// A leading "=" marks a formula, which is stored without the sign, so
					// "=SUM(B2:B4)" becomes SUM(B2:B4).
					if (rows[i][j].startsWith("=")) {
						row.createCell(j).setCellFormula(rows[i][j].substring(1));
					} else {
						row.createCell(j).setCellValue(rows[i][j]);
					}
				}
				// A one-cell row is a marker such as "&{for issues}" and is merged across the full
				// width, for example A2:D2 for LIST; in a one-column template nothing is merged.
				if (rows[i].length == 1 && width > 1) {
					sheet.addMergedRegion(new CellRangeAddress(i, i, 0, width - 1));
				}
			}
			wb.write(out);
		}
		HOST.host().getComponent(XporterTemplateAOService.class).create(name, "", name, fileId, Collections.emptyMap(), null);
		ApplicationUser user = ComponentAccessor.getUserManager().getUserByName("jdoe");
		List<Issue> issues = new ArrayList<>();
		for (String key : keys) {
			issues.add(ComponentAccessor.getIssueManager().getIssueObject(key));
		}
		// Keys are joined with commas, and the flag after them is true only when there is more
		// than one key.
		XporterDocGenParameters params = new XporterDocGenParameters(String.join(",", keys), name, fileType, false, null, null, null, null, null, keys.length > 1, "out", null);
		ProcessParameters pp = ProcessParameters.create(XporterExecutionContext.MULTI_ISSUE, new ExportProgressInfo("p"));
		// The builder is given the same ProcessParameters it later converts with, and the process
		// id "p".
		return HOST.host().getComponent(DocumentBuildLookup.class).lookup(XporterUtils.getTemplateExtension(name), fileType, user, issues, params, "p", XporterUtils.getTemplateUsedMappings(name), pp).convert(pp);
	}

	static List<String> rows(byte[] xlsx) throws Exception {
		List<String> rows = new ArrayList<>();
		DataFormatter f = new DataFormatter();
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
			for (Row row : wb.getSheetAt(0)) {
				List<String> cells = new ArrayList<>();
				// Iteration skips cells that were never created, so an empty cell that was created
				// shows up as a trailing "|".
				row.forEach(c -> cells.add(f.formatCellValue(c)));
				rows.add(String.join("|", cells));
			}
		}
		return rows;
	}

	static String pdfText(byte[] pdf) throws Exception {
		try (PDDocument doc = PDDocument.load(pdf)) {
			return new PDFTextStripper().getText(doc);
		}
	}

	static final String[][] LIST = { { "Key", "Summary", "Created", "Story Points" }, { "&{for issues}" },
			{ "${Key}", "${Summary}", "${dateformat(\"yyyy-MM-dd\"):Created}", "${Story Points}" }, { "&{end}" }, { "End" } };

	@Test
	public void listTemplateGivesARowPerIssue() throws Exception {
		List<String> expected = List.of("Key|Summary|Created|Story Points", "DEMO-1|Export issues to Word|2024-01-05|5",
				"DEMO-2|Excel export loses dates|2024-01-10|3", "End");
		assertEquals(expected, rows(export(".xlsx", "xlsx", LIST, "DEMO-1", "DEMO-2")));
		// The PDF text has one line per row, " | " between cells and a final newline.
		assertEquals(String.join("\n", expected).replace("|", " | ") + "\n", pdfText(export(".xlsx", "pdf", LIST, "DEMO-1", "DEMO-2")));
		// clone is shallow, but index 1 is replaced with a new array rather than changed in place,
		// so LIST itself stays untouched.
		String[][] filtered = LIST.clone();
		filtered[1] = new String[] { "&{for issues|filter=%{'${Priority}' == 'Highest'}}" };
		// Only DEMO-2 passes the priority filter, so the header, its row and End remain.
		assertEquals(List.of(expected.get(0), expected.get(2), "End"), rows(export(".xlsx", "xlsx", filtered, "DEMO-1", "DEMO-2")));
	}

	/** A break ends the block after the first issue and keeps what stands below it. */
	@Test
	public void breakEndsTheBlockAndKeepsTheRowsBelow() throws Exception {
		String[][] broken = { { "Key" }, { "&{for issues}" }, { "${Key}", "#{break}" }, { "&{end}" }, { "End" } };
		// The break stops the loop after DEMO-1, whose empty second cell keeps the trailing "|";
		// the marker rows vanish and End follows straight after.
		assertEquals(List.of("Key", "DEMO-1|", "End"), rows(export(".xlsx", "xlsx", broken, "DEMO-1", "DEMO-2", "DEMO-6")));
	}

	/** A total below the block keeps its range over the filled rows. */
	@Test
	public void totalBelowTheBlockSumsTheFilledRows() throws Exception {
		// In the template, B2:B4 covers the marker, item and end rows. After filling, the header
		// is row 1, the three issues take rows 2 to 4 and Total is row 5, so the range covers
		// exactly the issues: 5 + 3 + 8 = 16, with DEMO-6 giving 8.
		String[][] total = { { "Key", "Points" }, { "&{for issues}" }, { "${Key}", "${Story Points}" }, { "&{end}" }, { "Total", "=SUM(B2:B4)" } };
		byte[] xlsx = export(".xlsx", "xlsx", total, "DEMO-1", "DEMO-2", "DEMO-6");
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
			// POI's evaluator recomputes the formula, so the check does not depend on a cached
			// result being written.
			assertEquals(16, wb.getCreationHelper().createFormulaEvaluator().evaluate(wb.getSheetAt(0).getRow(4).getCell(1)).getNumberValue(), 0);
		}
		assertTrue(pdfText(export(".xlsx", "pdf", total, "DEMO-1", "DEMO-2", "DEMO-6")).endsWith("Total | 16\n"));
	}

	/** A comments loop (the user's visible comments) and two conditions, to XLSM and to PDF. */
	@Test
	public void detailsTemplateLoopsCommentsAndKeepsTrueConditions() throws Exception {
		String[][] details = { { "${Key}", "${Summary}" }, { "#{for comments}" }, { "${Comments[n].Author}", "${Comments[n].Body}" }, { "#{end}" },
				{ "#{if (%{'${Priority}' == 'High'})}" }, { "Urgent", "${Priority}" }, { "#{end}" }, { "#{if (%{'${Priority}' == 'Low'})}" },
				{ "Calm" }, { "#{end}" }, { "Done" } };
		// DEMO-1 has two comments visible to jdoe. Its priority is High, so the Urgent row is kept
		// and Calm is dropped.
		List<String> expected = List.of("DEMO-1|Export issues to Word", "jdoe|Started on the template engine.", "admin|Developers only: use the new API.",
				"Urgent|High", "Done");
		// A .xlsm template exported as xlsx keeps the macro-enabled workbook type.
		byte[] xlsm = export(".xlsm", "xlsx", details, "DEMO-1");
		assertEquals(expected, rows(xlsm));
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsm))) {
			assertEquals(XSSFWorkbookType.XLSM, wb.getWorkbookType());
		}
		assertEquals(String.join("\n", expected).replace("|", " | ") + "\n", pdfText(export(".xlsx", "pdf", details, "DEMO-1")));
	}

	@Test
	public void functionFieldAndHyperlink() throws Exception {
		byte[] out = export(".xlsx", "xlsx", new String[][] { { "${fullname:Assignee}", "${link:title=${Key},href=http://127.0.0.1/browse/${Key}}" } }, "DEMO-1");
		assertEquals(List.of("John Doe|DEMO-1"), rows(out));
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(out))) {
			// The cell at row 0, column 1 shows the key, while its hyperlink holds the address
			// built from it.
			XSSFHyperlink link = wb.getSheetAt(0).getHyperlink(0, 1);
			assertEquals("http://127.0.0.1/browse/DEMO-1", link.getAddress());
		}
	}

	/** A condition the engine cannot read: the template comes back with the error written below it. */
	@Test
	public void brokenTemplateComesBackWithTheError() throws Exception {
		// "#{if}" has no condition. The first row still comes out filled, and the last row carries
		// the error text.
		List<String> rows = rows(export(".xlsx", "xlsx", new String[][] { { "${Key}" }, { "#{if}" }, { "#{end}" } }, "DEMO-1"));
		assertEquals("DEMO-1", rows.get(0));
		assertTrue(rows.get(rows.size() - 1), rows.get(rows.size() - 1).startsWith("An error has occurred while Xporter was generating the report"));
	}
}
