/*
 * Drives scheduled reports through the /scheduledreports REST resource and watches their runs in
 * the host's scheduler. Each run ends in the licence refusal, so a log4j appender on
 * BulkExportProcess collects the refused process ids into REFUSED. refusedRuns() enables a report
 * until enough ids arrive. finishWithDocument() then gives such a process the document the export
 * would have built and finishes it, so saving and mailing can be checked. All tests share one
 * host, the template registered in setUp(), and the static REFUSED list.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.mail.BodyPart;
import javax.mail.Message.RecipientType;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.google.gson.Gson;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.commons.document.builder.api.format.BulkExportBreakPagesOptions;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.XporterExecutionContext;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.component.bulkexport.BulkExportManager;
import com.soldara.jiraxporter.component.bulkexport.BulkExportProcess;
import com.soldara.jiraxporter.component.service.dto.XporterServiceResponse;
import com.soldara.jiraxporter.utils.DocumentBuildLookup;
import com.soldara.jiraxporter.utils.LicenseManager;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;
import com.soldara.jiraxporter.utils.XporterUtils;

/**
 * Scheduled reports through REST /scheduledreports as the admin page uses it, and their runs in the host's scheduler.
 */
public class ScheduledReportsTest {

	@ClassRule
	public static final HostRule HOST = new HostRule();

	/** The ids of the export processes that runs started and the licence check refused, as BulkExportProcess logs them. */
	private static final List<String> REFUSED = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Matches only the start error whose cause carries the invalid-licence text; the id is the
	 * thread name after the Xporter- prefix, e.g. Xporter-42 gives 42.
	 */
	private static final AppenderSkeleton APPENDER = new AppenderSkeleton() {
		@Override
		protected void append(LoggingEvent event) {
			if ("JIRAXPORTER error when starting Bulk Export Progress.".equals(event.getMessage())
					&& LicenseManager.getInvalidLicense().equals(event.getThrowableInformation().getThrowable().getMessage())) {
				REFUSED.add(event.getThreadName().substring("Xporter-".length()));
			}
		}

		@Override
		public void close() {
		}

		@Override
		public boolean requiresLayout() {
			return false;
		}
	};

	private static int templateId;

	@BeforeClass
	public static void setUp() throws Exception {
		Logger.getLogger(BulkExportProcess.class).addAppender(APPENDER);
		String fileId = UUID.randomUUID().toString();
		// The template file goes straight into jira.home's ExporterTemplates folder under a random
		// id, and the service record uses that id as its fileId.
		File file = new File(HOST.home(), "ExporterTemplates/" + fileId);
		file.getParentFile().mkdirs();
		try (XWPFDocument doc = new XWPFDocument(); OutputStream out = new FileOutputStream(file)) {
			doc.createParagraph().createRun().setText("${Key}: ${Summary}");
			doc.write(out);
		}
		templateId = HOST.host().getComponent(XporterTemplateAOService.class).create("Keys.docx", "", "Keys.docx", fileId, new HashMap<>(), null).getID();
	}

	@AfterClass
	public static void unlisten() {
		Logger.getLogger(BulkExportProcess.class).removeAppender(APPENDER);
	}

	/** Sends the request, with the body as JSON, as admin to /scheduledreports; checks the status and answers the body. */
	private static String http(String method, String path, Object body, int status) throws Exception {
		return HOST.rest(method, "/scheduledreports" + path, body == null ? null : new Gson().toJson(body), status);
	}

	/** A disabled report of DEMO's issues as the admin page sends it: the given name and cron, then key/value pairs. */
	private static Map<String, String> report(String name, String cron, String... more) {
		// Defaults are copied into a HashMap because Map.of is immutable; the extra pairs then add
		// or replace keys, e.g. jqlFlag,false replaces the default true. An odd count of extra
		// strings throws ArrayIndexOutOfBoundsException.
		Map<String, String> report = new HashMap<>(Map.of("name", name, "cronExpression", cron, "enabled", "false",
				"jqlFlag", "true", "jql", "project = DEMO", "templateId", String.valueOf(templateId), "outFormat", "docx"));
		for (int i = 0; i < more.length; i += 2) {
			report.put(more[i], more[i + 1]);
		}
		return report;
	}

	/** The id of the listed report of that name. */
	private static int idOf(String name) throws Exception {
		// Gson reads JSON numbers in a raw Map as Double, hence the Number cast.
		for (Map<?, ?> listed : new Gson().fromJson(http("GET", "", null, 200), Map[].class)) {
			if (name.equals(listed.get("name"))) {
				return ((Number) listed.get("id")).intValue();
			}
		}
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void createListGetUpdateDelete() throws Exception {
		String badCron = http("PUT", "", report("Weekly", "every monday"), 500);
		assertTrue(badCron, badCron.contains("The cron expression is not valid."));
		http("PUT", "", report("Weekly", "0 0 8 ? * MON", "description", "DEMO for the team"), 200);
		String duplicate = http("PUT", "", report("Weekly", "0 0 9 * * ?"), 500);
		assertTrue(duplicate, duplicate.contains("A scheduled report with this name already exists."));

		int id = idOf("Weekly");
		Map<?, ?> got = new Gson().fromJson(http("GET", "/" + id, null, 200), Map.class);
		assertEquals("DEMO for the team", got.get("description"));
		assertEquals("0 0 8 ? * MON", got.get("cronExpression"));
		assertEquals("admin", got.get("runAS"));
		// Hour 25 lies outside the cron hour range 0 to 23, so this update is refused; the next
		// one renames the report and switches it from JQL to filter 10000.
		http("POST", "/" + id, report("Weekly", "0 0 25 * * ?"), 500);
		http("POST", "/" + id, report("Monthly", "0 0 8 1 * ?", "jqlFlag", "false", "filterFlag", "true", "filterId", "10000"), 200);
		got = new Gson().fromJson(http("GET", "/" + id, null, 200), Map.class);
		assertEquals("Monthly", got.get("name"));
		assertEquals(10000, ((Number) got.get("filterId")).intValue());
		assertEquals(Boolean.FALSE, got.get("jqlFlag"));

		// A second delete, like a read after delete, answers 404.
		http("DELETE", "/" + id, null, 200);
		http("GET", "/" + id, null, 404);
		http("DELETE", "/" + id, null, 404);
	}

	/** Enables the report until the licence check has refused that many of its runs, then disables it; answers the first refused run's process once its run has ended. */
	private static BulkExportProcess refusedRuns(int id, int runs) throws Exception {
		REFUSED.clear();
		http("POST", "/enable/" + id + "/true", null, 200);
		// Polls at most 100 times 100 ms, about 10 seconds; if too few refusals arrived, the
		// assert after disabling fails.
		for (int i = 0; i < 100 && REFUSED.size() < runs; i++) {
			Thread.sleep(100);
		}
		http("POST", "/enable/" + id + "/false", null, 200);
		assertTrue(REFUSED.size() >= runs);
		// Joins the first refused run's thread so its process has ended before it is fetched by
		// id.
		join("Xporter-" + REFUSED.get(0));
		return BulkExportManager.getInstance().getTask(REFUSED.get(0));
	}

	/** Waits for the threads of that name to end. */
	private static void join(String name) throws InterruptedException {
		// Scans the live threads once and returns at once if none has that name.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (name.equals(thread.getName())) {
				thread.join();
			}
		}
	}

	/** A report due every second runs while enabled, each run ending in the licence refusal, and no more once disabled. */
	@Test
	public void dueReportRunsWhileEnabledAndIsRefusedWithoutLicence() throws Exception {
		// report() makes the report disabled, so 2.5 seconds of a per-second cron log no refusals.
		http("PUT", "", report("Every second", "* * * * * ?"), 200);
		int id = idOf("Every second");
		REFUSED.clear();
		Thread.sleep(2500);
		assertTrue(REFUSED.isEmpty());
		refusedRuns(id, 2);
		// The pause lets runs begun before disabling log their refusal before the list is cleared,
		// so the next 2.5 seconds count only later runs.
		Thread.sleep(1500);
		REFUSED.clear();
		Thread.sleep(2500);
		assertTrue(REFUSED.isEmpty());
		assertEquals(Boolean.FALSE, new Gson().fromJson(http("GET", "/" + id, null, 200), Map.class).get("enabled"));
	}

	/**
	 * Behind the licence check: the refused run's process gets the document that the export would have made of the run's issues
	 * and finishes, which runs what the scheduled report does with it.
	 */
	private static void finishWithDocument(BulkExportProcess process) throws Exception {
		XporterDocGenParameters parameters = process.getXporterDocGenParameters();
		List<Issue> issues = new ArrayList<>();
		// The issue keys are joined by ';', e.g. DEMO-1;DEMO-2, and each is loaded as an Issue.
		for (String key : parameters.getIssues().split(";")) {
			issues.add(ComponentAccessor.getIssueManager().getIssueObject(key));
		}
		ProcessParameters processParameters = ProcessParameters.create(XporterExecutionContext.SCHEDULED_REPORT, BulkExportBreakPagesOptions.Default, new ExportProgressInfo("test"));
		// Builds and converts the document as admin with the template's extension and used
		// mappings, and stores it as the result before stopProcess().
		process.setResult(new XporterServiceResponse("application/octet-stream", HOST.host().getComponent(DocumentBuildLookup.class)
				.lookup(XporterUtils.getTemplateExtension(parameters.getTemplate()), parameters.getFileType(), ComponentAccessor.getUserManager().getUserByName("admin"),
						issues, parameters, null, XporterUtils.getTemplateUsedMappings(parameters.getTemplate()), processParameters)
				.convert(processParameters)));
		process.stopProcess();
	}

	private static String docxText(InputStream docx) throws Exception {
		try (XWPFWordExtractor extractor = new XWPFWordExtractor(new XWPFDocument(docx))) {
			return extractor.getText().trim();
		}
	}

	@Test
	public void reportByJqlSavedToPath() throws Exception {
		File folder = Files.createTempDirectory("reports").toFile();
		// Key = DEMO-1 and ${Key} in the file name give DEMO-1-report.docx; its text is the
		// template ${Key}: ${Summary} filled in with DEMO-1 and its summary.
		http("PUT", "", report("Saved", "* * * * * ?", "jql", "key = DEMO-1",
				"saveLocallyFlag", "true", "saveLocallyPath", folder.getPath(), "fileName", "${Key}-report.docx"), 200);
		finishWithDocument(refusedRuns(idOf("Saved"), 1));
		try (InputStream in = new FileInputStream(new File(folder, "DEMO-1-report.docx"))) {
			assertEquals("DEMO-1: Export issues to Word", docxText(in));
		}
	}

	@Test
	public void reportByFilterMailed() throws Exception {
		File outbox = new File(HOST.home(), "outbox");
		http("PUT", "", report("Mailed", "* * * * * ?", "jqlFlag", "false", "filterFlag", "true", "filterId", "10000",
				"sendEmailFlag", "true", "emailTo", "jdoe, boss@example.com", "emailCc", "", "emailBcc", "", "emailSubject", "Open issues",
				"emailBody", "<p>Attached</p>", "fileName", "open.docx"), 200);
		finishWithDocument(refusedRuns(idOf("Mailed"), 1));
		// Mail goes out on a thread named Xporter-SendEmail; joining it waits for the message file
		// under jira.home's outbox.
		join("Xporter-SendEmail");
		File[] mails = outbox.listFiles();
		assertEquals(1, mails.length);
		try (InputStream in = new FileInputStream(mails[0])) {
			MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), in);
			assertEquals("Open issues", mail.getSubject());
			// The user name in emailTo comes out as that user's mail address, ahead of the plain
			// address, in the order given.
			assertEquals("[jdoe@example.com, boss@example.com]", Arrays.toString(mail.getRecipients(RecipientType.TO)));
			// The first body part is the attachment named by fileName, and its text starts with a
			// DEMO- key.
			BodyPart document = ((Multipart) mail.getContent()).getBodyPart(0);
			assertEquals("open.docx", document.getFileName());
			assertTrue(docxText(document.getInputStream()).startsWith("DEMO-"));
		}
	}
}
