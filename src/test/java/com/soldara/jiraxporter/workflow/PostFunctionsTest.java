/*
 * Exercises the workflow post-functions in two ways: through the host's admin screens, by posting
 * the forms a browser would, and directly through the pieces that execute runs. The first test
 * adds three functions to transition 11 and runs it. Each function must log that it skipped for
 * lack of a licence, leaving no file, attachment or mail. Other tests check how configured
 * functions are described, edited and deleted. The last two call, after the licence check, the
 * builder, the mapped file name and folder check, the attachment, the FTP and Confluence uploads,
 * and the mail runnable. start() writes the one template that every test shares.
 */
package com.soldara.jiraxporter.workflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.mail.BodyPart;
import javax.mail.Message.RecipientType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.application.confluence.ConfluenceApplicationType;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.ao.service.XporterServerAOService;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.commons.document.builder.api.DocumentBuilder;
import com.soldara.jiraxporter.commons.document.builder.api.format.ServerType;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.XporterExecutionContext;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.resources.XporterLoadResourceHandler;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.export.api.integration.fileserver.FileServerLookup;
import com.soldara.jiraxporter.rest.services.XporterTemplatesService;
import com.soldara.jiraxporter.security.AsymmetricCipherImpl;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;
import com.soldara.jiraxporter.utils.XporterUtils;

import standin.HostRule;
import standin.OutsideServers;

/**
 * The post-functions: added to a transition through the host's workflow screens and skipped there for want of a
 * licence; behind the licence check, what their execute runs after it.
 */
public class PostFunctionsTest {

	/**
	 * One host serves the whole class, so functions added to a transition in one test remain for
	 * the tests that run after it.
	 */
	@ClassRule
	public static final HostRule HOST = new HostRule();

	private static File home;
	/**
	 * Set once in start() and shared by every test; this is the row the forms select as
	 * report.docx.
	 */
	private static XporterTemplate template;
	private static ApplicationUser admin;

	@BeforeClass
	public static void start() throws Exception {
		home = HOST.home();
		String fileId = UUID.randomUUID().toString();
		File file = new File(home, "ExporterTemplates/" + fileId);
		file.getParentFile().mkdirs();
		try (XWPFDocument doc = new XWPFDocument(); OutputStream out = new FileOutputStream(file)) {
			doc.createParagraph().createRun().setText("${Key}: ${Summary}");
			doc.write(out);
		}
		// Registering the row is what makes report.docx appear as an option on the function
		// screens.
		template = HOST.host().getComponent(XporterTemplateAOService.class).create("report.docx", "", "report.docx", fileId,
				new HashMap<>(Map.of("5", true)), null);
		admin = ComponentAccessor.getUserManager().getUserByName("admin");
	}

	@Test
	public void transitionRunsTheFunctionsAddedToItWhichSkipWithoutLicence() throws Exception {
		String add = "/secure/admin/workflows/AddWorkflowTransitionFunctionParams";
		String out = new File(home, "out").getPath();
		// Transition 11 must be listed on the view page before functions are added to it.
		assertTrue(http("/secure/admin/workflows/ViewWorkflowTransition.jspa", null, 200).contains("workflowTransition=11\">"));
		assertTrue(http(add + "!default.jspa?workflowTransition=11&pluginModuleKey=xporter-create", null, 200).contains(">report.docx</option>"));
		// This filename is sent Base64-encoded and the next one as plain text; the view below
		// expects both to be shown as the plain path. A 302 means the screen accepted the form.
		http(add + ".jspa", form(11, "pluginModuleKey", "xporter-create", "template", "report.docx", "outputFormat", "DOCX", "filename",
				b64(out + "/report.docx"), "uploadFile", "off", "server", "", "toAttach", "on", "toAttachAnotherName", "on", "attachFilename", ""), 302);
		http(add + ".jspa", form(11, "pluginModuleKey", "xporter-create", "template", "report.docx", "outputFormat", "PDF", "filename",
				out + "/${Key}.pdf", "uploadFile", "off", "server", "", "toAttach", "off", "toAttachAnotherName", "on", "attachFilename", ""), 302);
		http(add + ".jspa", form(11, "pluginModuleKey", "xporter-send", "template", "report.docx", "outputFormat", "DOCX", "toId", b64("jdoe"),
				"cc", "", "bcc", "", "subject", b64("Report ${Key}"), "message", b64("Hello"), "toAttachAnotherName", "on", "attachFilename", ""), 302);
		String view = http("/secure/admin/workflows/ViewWorkflowTransition.jspa?workflowTransition=11", null, 200);
		assertTrue(view, view.contains("saves it as <b>" + out + "/report.docx</b> and attaches it to the issue"));
		assertTrue(view, view.contains("saves it as <b>" + out + "/${Key}.pdf</b>."));
		assertTrue(view, view.contains("report from template <b>report.docx</b> to <b>jdoe</b>"));

		// The outbox is listed before the transition runs, so any mail a function sends would show
		// as an extra file.
		String[] mails = new File(home, "outbox").list();
		StringWriter log = new StringWriter();
		// Captures the skip messages from the root logger; the appender is removed in finally so
		// that later logging does not reach this writer.
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getRootLogger().addAppender(appender);
		try {
			// The transition itself succeeds and counts all three functions as run, even though
			// each of them skips its work.
			assertTrue(http("/secure/WorkflowUIDispatcher.jspa?id=10102&action=11", new byte[0], 200).contains("OPS-3 is now In Progress; 3 post functions ran"));
		} finally {
			Logger.getRootLogger().removeAppender(appender);
		}
		// Both create functions log the same message, and the send function logs its own, once.
		assertEquals(2, StringUtils.countMatches(log.toString(), "Licensing. Skipping post function."));
		assertEquals(1, StringUtils.countMatches(log.toString(), "Licensing. Skipping send report post function."));
		// Because the functions skipped, no output folder was created and no attachment was added
		// to OPS-3.
		assertFalse(new File(out).exists());
		assertTrue(ComponentAccessor.getIssueManager().getIssueObject("OPS-3").getAttachments().isEmpty());
		assertArrayEquals(mails, new File(home, "outbox").list());
	}

	@Test
	public void functionsUploadingToFtpAndConfluenceShownWithTheirServers() throws Exception {
		XporterServerAOService servers = HOST.host().getComponent(XporterServerAOService.class);
		// The FTP row takes the port of the test FTP server, which must appear in the description
		// below.
		int ftp = servers.create("FTP", "handovers", "", Map.of("host", "127.0.0.1", "port", String.valueOf(OutsideServers.getFtpPort()),
				"path", "/handovers")).getID();
		int wiki = servers.create("CONFLUENCE", "pages", "", Map.of("confluenceName", "Wiki", "spaceName", "Docs", "pageName", "Handover")).getID();
		// The same create form is posted to transition 31 twice, differing only in the server id,
		// so each description names its own target.
		for (int server : new int[] {ftp, wiki}) {
			http("/secure/admin/workflows/AddWorkflowTransitionFunctionParams.jspa", form(31, "pluginModuleKey", "xporter-create", "template",
					"report.docx", "outputFormat", "PDF", "filename", "${Key}/handover.pdf", "uploadFile", "on", "server", String.valueOf(server),
					"toAttach", "off", "toAttachAnotherName", "on", "attachFilename", ""), 302);
		}
		String view = http("/secure/admin/workflows/ViewWorkflowTransition.jspa?workflowTransition=31", null, 200);
		// For FTP the description joins host, port, server path and configured filename into a
		// URL; for Confluence it joins the site, space and page names.
		assertTrue(view, view.contains("uploads it to <b>ftp://127.0.0.1:" + OutsideServers.getFtpPort() + "/handovers/${Key}/handover.pdf</b> (FTP)."));
		assertTrue(view, view.contains("uploads it to <b>Wiki/Docs/Handover</b> (CONFLUENCE)."));
	}

	@Test
	public void functionOfEachKindEditedOnItsScreenAndOneDeleted() throws Exception {
		String screens = "/secure/admin/workflows/";
		http(screens + "AddWorkflowTransitionFunctionParams.jspa", form(21, "pluginModuleKey", "xporter-create", "template", "report.docx",
				"outputFormat", "DOCX", "filename", "${Key}.docx", "uploadFile", "off", "server", "", "toAttach", "off",
				"toAttachAnotherName", "on", "attachFilename", ""), 302);
		http(screens + "AddWorkflowTransitionFunctionParams.jspa", form(21, "pluginModuleKey", "xporter-send", "template", "report.docx",
				"outputFormat", "DOCX", "toId", b64("jdoe"), "cc", "", "bcc", "", "subject", b64("Report"), "message", b64("Hello"),
				"toAttachAnotherName", "on", "attachFilename", ""), 302);
		// count picks a function by its position on the transition, counting from 1: here 1 is the
		// create function and 2 is the send function.
		String edit = screens + "EditWorkflowTransitionPostFunctionParams";
		assertTrue(http(edit + "!default.jspa?workflowTransition=21&count=1", null, 200).contains("value=\"${Key}.docx\""));
		// The edit forms carry no pluginModuleKey, so each function keeps the kind it was added
		// with while its values change.
		http(edit + ".jspa?count=1", form(21, "template", "SampleBulkExportWithTOC.docx", "outputFormat", "PDF", "filename",
				"${Key}.pdf", "uploadFile", "off", "server", "", "toAttach", "off", "toAttachAnotherName", "on", "attachFilename", ""), 302);
		http(edit + ".jspa?count=2", form(21, "template", "SampleBulkExportWithTOC.docx", "outputFormat", "PDF", "toId", b64("jdoe"), "cc", "",
				"bcc", "", "subject", b64("Report"), "message", b64("Hello"), "toAttachAnotherName", "on", "attachFilename", ""), 302);
		String view = http(screens + "ViewWorkflowTransition.jspa?workflowTransition=21", null, 200);
		assertTrue(view, view.contains("Creates a <b>PDF</b> document from template <b>SampleBulkExportWithTOC.docx</b>, saves it as <b>${Key}.pdf</b>."));
		assertTrue(view, view.contains("Mails a <b>PDF</b> report from template <b>SampleBulkExportWithTOC.docx</b> to <b>jdoe</b>"));

		// Deleting position 1 removes the create function, so the transition below reports only
		// the send function.
		http(screens + "DeleteWorkflowTransitionPostFunction.jspa?workflowTransition=21&count=1", new byte[0], 302);
		assertFalse(http(screens + "ViewWorkflowTransition.jspa?workflowTransition=21", null, 200).contains("Creates a"));
		assertTrue(http("/secure/WorkflowUIDispatcher.jspa?id=10100&action=21", new byte[0], 200).contains("OPS-1 is now Resolved; 1 post functions ran"));
	}

	@Test
	public void documentAttachedCopiedInsideItsFolderAndUploadedToFtpAndConfluence() throws Exception {
		MutableIssue issue = ComponentAccessor.getIssueManager().getIssueObject("DEMO-1");
		// The parameters are built as execute would build them for one issue, with its key as the
		// last but one argument.
		XporterDocGenParameters params = new XporterDocGenParameters(issue.toString(), template.getFilename(), "DOCX", true, "", "", "", null,
				"false", false, issue.getKey(), null);
		ProcessParameters process = ProcessParameters.create(XporterExecutionContext.DOCUMENT_POST_FUNCTION, new ExportProgressInfo("wf"));
		DocumentBuilder builder = StaticAccessor.getDocumentBuildLookup().lookup(XporterUtils.getTemplateExtension(template.getFilename()),
				"DOCX", admin, List.of(issue), params, null, XporterUtils.getTemplateUsedMappings(template.getFilename()), process);
		// The document is written to a file because the attachment and both uploads read it from a
		// path.
		File document = new File(XporterTemplatesService.buildTMPPath(), UUID.randomUUID() + ".docx");
		byte[] bytes = builder.convert(process);
		FileUtils.writeByteArrayToFile(document, bytes);
		assertEquals("DEMO-1: " + issue.getSummary(), docxText(bytes).trim());

		String out = new File(home, "copies").getPath();
		// isInsideConfiguredFolder is private, so it is reached by reflection; it is static, so it
		// is invoked with a null target.
		Method inside = CreateDocumentFunction.class.getDeclaredMethod("isInsideConfiguredFolder", String.class, String.class);
		inside.setAccessible(true);
		String name = mapped(out + "/${Key}.docx", issue, params, builder);
		assertEquals(out + "/DEMO-1.docx", name);
		// The summary of DEMO-6 holds "$5"; the mapping must copy it unchanged rather than treat
		// the dollar sign as a mark.
		assertEquals(out + "/PDF export for $5 a page.docx", mapped(out + "/${Summary}.docx", ComponentAccessor.getIssueManager().getIssueObject("DEMO-6"), params, builder));
		assertTrue((Boolean) inside.invoke(null, out + "/${Key}.docx", name));
		// The key part is followed by two ".." steps, so the mapped path leaves the configured
		// folder, and the check must reject it.
		assertFalse((Boolean) inside.invoke(null, out + "/${Key}/../../x.docx", mapped(out + "/${Key}/../../x.docx", issue, params, builder)));

		// The attachment name goes through the same mapping, so "${Key}.docx" becomes DEMO-1.docx.
		ComponentAccessor.getAttachmentManager().createAttachment(new CreateAttachmentParamsBean.Builder(document,
				mapped("${Key}.docx", issue, params, builder), XporterUtils.getContentType("DOCX", ".docx"), admin, issue).build());
		assertTrue(issue.getAttachments().stream().anyMatch(a -> a.getFilename().equals("DEMO-1.docx")));

		XporterServerAOService servers = HOST.host().getComponent(XporterServerAOService.class);
		// The server row stores the password encrypted with the plug-in's cipher, so the upload
		// has to decrypt it to log in.
		String password = AsymmetricCipherImpl.getInstance().encrypt(OutsideServers.FTP_PASSWORD);
		int ftp = servers.create("FTP", "ftp", "", Map.of("host", "ftp://127.0.0.1", "port", String.valueOf(OutsideServers.getFtpPort()),
				"path", "/exports", "username", OutsideServers.FTP_USER, "password", password)).getID();
		new FileServerLookup().lookup(ftp, "${Key}/report.docx", document.getPath(), params, builder.getProperties(), false,
				builder.getComponentContainer()).sendFile();
		// The test FTP server keeps its files under home/ftp, so the mapped path
		// ${Key}/report.docx lands in exports/DEMO-1.
		assertArrayEquals(bytes, Files.readAllBytes(new File(home, "ftp/exports/DEMO-1/report.docx").toPath()));

		// The Confluence row refers to the first Confluence application link by its id.
		String link = ComponentAccessor.getComponent(ApplicationLinkService.class).getApplicationLinks(ConfluenceApplicationType.class)
				.iterator().next().getId().get();
		int confluence = servers.create(ServerType.CONFLUENCE.getValue(), "wiki", "", Map.of("confluenceId", link, "pageId", "98305",
				"username", OutsideServers.CONFLUENCE_USER, "password", AsymmetricCipherImpl.getInstance().encrypt(OutsideServers.CONFLUENCE_PASSWORD))).getID();
		File second = new File(document.getPath() + ".v2");
		FileUtils.writeStringToFile(second, "second version", StandardCharsets.UTF_8);
		// Both uploads map to DEMO-1.docx on the same page; the second one must replace the first
		// rather than add a second attachment.
		for (File upload : new File[] {document, second}) {
			new FileServerLookup().lookup(confluence, "${Key}.docx", upload.getPath(), params, builder.getProperties(), false,
					builder.getComponentContainer()).sendFile();
		}
		// The test Confluence server keeps one folder per attachment under the page id, so exactly
		// one folder must remain, holding the second version.
		File[] attachments = new File(home, "confluence/98305").listFiles();
		assertEquals(1, attachments.length);
		assertEquals("second version", FileUtils.readFileToString(new File(attachments[0], "DEMO-1.docx"), StandardCharsets.UTF_8));
	}

	@Test
	public void reportMailedToAUserAGroupAndAnAddressWithTheDocument() throws Exception {
		MutableIssue issue = ComponentAccessor.getIssueManager().getIssueObject("DEMO-2");
		// toId mixes a user name, a group-address function and a plain address; these values are
		// Base64-encoded, as the function screens store them.
		Map<String, Object> args = Map.of("template", template.getFilename(), "templateId", template.getFileId(), "outputFormat", "DOCX",
				"toAttachAnotherName", "on", "attachFilename", "", "toId", b64("jdoe, ${groupemailaddress:testers}, ops@example.org"),
				"cc", "", "bcc", "", "subject", b64("Report ${Key}"), "message", b64("<p>${Summary}</p>"));
		// run is called on this thread, so the mail is already in the outbox when it returns.
		new SendReportFunction.SendReportRunnable(Map.of("issue", issue), args, null, issue, admin).run();
		File[] mails = new File(home, "outbox").listFiles((dir, name) -> name.endsWith(".eml"));
		assertEquals(1, mails.length);
		MimeMessage mail;
		try (InputStream in = new FileInputStream(mails[0])) {
			mail = new MimeMessage(null, in);
		}
		assertEquals("Report DEMO-2", mail.getSubject());
		assertEquals("[jira@example.com]", Arrays.toString(mail.getFrom()));
		// The user and the group each yield one address, and these stay in the given order
		// together with the plain address.
		assertEquals("[jdoe@example.com, asmith@example.com, ops@example.org]", Arrays.toString(mail.getRecipients(RecipientType.TO)));
		MimeMultipart parts = (MimeMultipart) mail.getContent();
		BodyPart document = parts.getBodyPart(0);
		// With attachFilename empty, the attached document is named after the issue key and the
		// format.
		assertEquals("DEMO-2.docx", document.getFileName());
		assertEquals("DEMO-2: " + issue.getSummary(), docxText(IOUtils.toByteArray(document.getInputStream())).trim());
		assertTrue(parts.getBodyPart(1).getContent().toString().contains(issue.getSummary()));
	}

	/** The configured name with its mappings filled, as execute makes the output path. */
	private static String mapped(String name, MutableIssue issue, XporterDocGenParameters params, DocumentBuilder builder) {
		// Collects the issue's field values for the marks in name, applies them to name, and
		// passes the result through filenameValidate.
		return CreateDocumentFunction.filenameValidate(CreateDocumentFunction.applyMappings(name, CreateDocumentFunction.getFields(issue,
				admin, name, params, false, builder.getProperties()), false, issue, params,
				new XporterLoadResourceHandler(builder.getComponentContainer()), builder.getComponentContainer()));
	}

	private static String docxText(byte[] docx) throws Exception {
		try (XWPFWordExtractor extractor = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(docx)))) {
			return extractor.getText();
		}
	}

	private static String b64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** A form for the transition with these name/value pairs. */
	private static byte[] form(int transition, String... pairs) {
		// pairs alternate name and value and must be even in number; values are URL-encoded and
		// names are appended as they are.
		StringBuilder form = new StringBuilder("workflowTransition=" + transition);
		for (int i = 0; i < pairs.length; i += 2) {
			form.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		}
		return form.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** GET, or POST of the form when there is one, as admin; the page's text. */
	private static String http(String path, byte[] form, int status) throws Exception {
		// GET when there is no form, POST of the form otherwise, as admin; the host checks for the
		// expected status.
		return HOST.call(form == null ? "GET" : "POST", path, "admin", HostRule.FORM, form, status);
	}
}
