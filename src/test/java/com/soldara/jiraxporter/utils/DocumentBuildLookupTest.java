/*
 * Writes small Word templates, registers each as a template row and runs it through the document
 * build lookup for chosen issues, output types and page-break options. The results are read back
 * as text with POI or PDFBox. template() writes the file and the row and returns the name, which
 * export() then passes to the lookup; export() builds the same parameters for every call and
 * returns the converted bytes. The tests cover marks split across runs, loops and conditions,
 * functions and markup, page counts for each break option, and the export service's refusal when
 * there is no licence.
 */
package com.soldara.jiraxporter.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.ClassRule;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.component.service.XporterService;
import com.soldara.jiraxporter.component.service.exception.UnableToCreateJiraXporterReport;
import com.soldara.jiraxporter.commons.document.builder.api.format.BulkExportBreakPagesOptions;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.XporterExecutionContext;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;

import standin.HostRule;

/**
 * The Word job behind the licence check: a template filled for data-file issues, as the export service joins it.
 */
public class DocumentBuildLookupTest {

	@ClassRule
	public static final HostRule HOST = new HostRule();

	/** Stores the template made of the given paragraphs (runs split at '~', as a word processor splits them) where the host keeps uploaded templates. */
	static String template(String... paragraphs) throws Exception {
		// The display name ends in .docx and differs from the random file id, so the tests go by
		// the name and the row created below links it to the file.
		String name = UUID.randomUUID() + ".docx", fileId = UUID.randomUUID().toString();
		File file = new File(HOST.home(), "ExporterTemplates/" + fileId);
		file.getParentFile().mkdirs();
		try (XWPFDocument doc = new XWPFDocument(); OutputStream out = new FileOutputStream(file)) {
			for (String text : paragraphs) {
				XWPFParagraph paragraph = doc.createParagraph();
				// A paragraph such as "${~Key~}" becomes three runs, "${", "Key" and "}", so the
				// engine must join a mark that is split across runs before it can fill it.
				for (String run : text.split("~")) {
					paragraph.createRun().setText(run);
				}
			}
			doc.write(out);
		}
		// export() passes only the name, and the extension and used mappings are looked up from
		// that name, so the row must exist before any export.
		HOST.host().getComponent(XporterTemplateAOService.class).create(name, "", name, fileId, new HashMap<>(), null);
		return name;
	}

	/**
	 * Fetches each issue by key and joins the keys with ';' into the parameters, so both describe
	 * the same issues. It then asks the lookup for the builder that fits the template's extension
	 * and the output type, and returns that builder's converted bytes. The break option is passed
	 * twice, by name in the parameters and as a value in the process parameters.
	 */
	static byte[] export(String template, String fileType, BulkExportBreakPagesOptions breaks, String... keys) throws Exception {
		ApplicationUser admin = ComponentAccessor.getUserManager().getUserByName("admin");
		List<Issue> issues = new ArrayList<>();
		for (String key : keys) {
			issues.add(ComponentAccessor.getIssueManager().getIssueObject(key));
		}
		XporterDocGenParameters parameters = new XporterDocGenParameters(String.join(";", keys), template, fileType, false, breaks.name(), null, null, null, "false", true, null, null);
		ProcessParameters processParameters = ProcessParameters.create(XporterExecutionContext.MULTI_ISSUE, breaks, new ExportProgressInfo("test"));
		return HOST.host().getComponent(DocumentBuildLookup.class).lookup(XporterUtils.getTemplateExtension(template), fileType, admin, issues, parameters, null,
				XporterUtils.getTemplateUsedMappings(template), processParameters).convert(processParameters);
	}

	static String docxText(byte[] docx) throws Exception {
		try (XWPFWordExtractor extractor = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(docx)))) {
			return extractor.getText();
		}
	}

	static String pdfText(byte[] pdf) throws Exception {
		try (PDDocument doc = PDDocument.load(pdf)) {
			return new PDFTextStripper().getText(doc);
		}
	}

	@Test
	public void wordTemplateFilledForTwoIssuesAsDocxAndPdf() throws Exception {
		// The first paragraph splits both of its marks across runs. The loop repeats its middle
		// paragraph once per comment, and the condition keeps "First of the lot" only for DEMO-1.
		String template = template("${~Key~}: ${Summ~ary}", "Points ${Story Points}", "#{for comments}", "- ${Comments[n].Body}", "#{end}",
				"#{if (%{'${Key}' == 'DEMO-1'})}", "First of the lot", "#{end}");
		// With Never, the filled template of DEMO-2 follows that of DEMO-1 in one document, with
		// no extra text between them.
		String expected = "DEMO-1: Export issues to Word\nPoints 5.0\n- Started on the template engine.\nFirst of the lot\n"
				+ "DEMO-2: Excel export loses dates\nPoints 3.0\n- Seen with every date field.\n";
		assertEquals(expected, docxText(export(template, "docx", BulkExportBreakPagesOptions.Never, "DEMO-1", "DEMO-2")));
		// Carriage returns are dropped from the PDF text, so the DOCX and PDF outputs must match
		// one expected string.
		assertEquals(expected, pdfText(export(template, "pdf", BulkExportBreakPagesOptions.Never, "DEMO-1", "DEMO-2")).replace("\r", ""));
	}

	/** Field functions, JavaScript, set, wiki mark-up, links and images; a mark that fails stays and the rest still runs. */
	@Test
	public void functionsMarkupAndJavascript() throws Exception {
		// The last paragraph before ${Images} holds a numberformat mark with a malformed first
		// argument; it should stay as written without stopping the marks around it.
		String template = template("Created ${dateformat(\"dd/MM/yyyy\"):Created}", "Points ${numberformat(\"#,##0.00\"):Story Points}",
				"Lower %{'${Key}'.toLowerCase()}", "${set(total, %{2*3})}Total ${total}", "Wiki ${wiki:Description}",
				"Link @{title=Home|href=http://127.0.0.1/home}", "Who ${fullname:Assignee}", "Bad ${numberformat(\"a_b_c_d\",\"#\"):Story Points}", "${Images}");
		byte[] docx = export(template, "docx", BulkExportBreakPagesOptions.Never, "DEMO-1");
		String text = docxText(docx);
		// Created is formatted as dd/MM/yyyy, Story Points 5 as 5.00 by the "#,##0.00" pattern,
		// the script lowercases the key, and set stores 2*3, so "Total" prints 6.
		assertTrue(text, text.startsWith("Created 05/01/2024\nPoints 5.00\nLower demo-1\nTotal 6\nWiki "));
		// The malformed numberformat mark comes back as written, and the lines before and after it
		// are still filled.
		assertTrue(text, text.contains("export an issue to a Word document.") && text.contains("\nIt should keep the layout.\nLink Home\nWho John Doe\n"
				+ "Bad ${numberformat(\"a_b_c_d\",\"#\"):Story Points}\n"));
		try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(docx))) {
			// Wiki markup in the description must turn into a bold run that holds the word Word,
			// not into literal markup characters.
			assertTrue(doc.getParagraphs().stream().flatMap(p -> p.getRuns().stream()).anyMatch(r -> "Word".equals(r.text()) && r.isBold()));
			// The link mark must become a HYPERLINK field to its href, and the Images mark must
			// insert exactly one picture.
			assertTrue(doc.getDocument().xmlText().contains("HYPERLINK \"http://127.0.0.1/home\""));
			assertEquals(1, doc.getAllPictures().size());
		}
	}

	@Test
	public void pageBreakPerIssueOrProject() throws Exception {
		// With one short paragraph per issue, the page count depends only on the breaks.
		String template = template("${Key}");
		int[] pages = new int[3];
		BulkExportBreakPagesOptions[] options = {BulkExportBreakPagesOptions.Never, BulkExportBreakPagesOptions.Issues, BulkExportBreakPagesOptions.Projects};
		for (int i = 0; i < options.length; i++) {
			try (PDDocument doc = PDDocument.load(export(template, "pdf", options[i], "DEMO-1", "DEMO-2", "OPS-1"))) {
				pages[i] = doc.getNumberOfPages();
			}
		}
		// Never fits all three issues on 1 page. Issues breaks after each issue, for 3 pages.
		// Projects breaks only where DEMO gives way to OPS, for 2 pages.
		assertArrayEquals(new int[] {1, 3, 2}, pages);
	}

	@Test
	public void serviceRefusesWithoutLicence() throws Exception {
		try {
			// The service is expected to check the licence before it builds anything and to throw
			// with the invalid-licence message; fail is reached only if it exports.
			HOST.host().getComponent(XporterService.class).generateReport(new XporterDocGenParameters("DEMO-1", template("${Key}"), "docx", false, null, null, null, null, "false", false, null, null),
					ProcessParameters.create(XporterExecutionContext.SINGLE_ISSUE, new ExportProgressInfo("refused")));
			fail("exported with no licence");
		} catch (UnableToCreateJiraXporterReport e) {
			assertEquals(LicenseManager.getInvalidLicense(), e.getMessage());
		}
	}
}
