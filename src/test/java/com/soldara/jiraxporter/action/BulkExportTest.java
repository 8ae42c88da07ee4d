/*
 * Drives the export plugin end to end against one host that the class rule starts for all tests.
 * HTTP calls as admin go through call, which checks the status and answers the body, and find
 * pulls values such as the form token and the process id out of pages. start writes three
 * templates into the host home and registers them, and every later test relies on them. Tests that
 * need a finished document skip the licence-gated servlet: process builds and registers a
 * BulkExportProcess, and convert runs the document builder directly. setting changes a setting and
 * answers the old value, so finally blocks can put it back.
 */
package com.soldara.jiraxporter.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.jiraxporter.ao.entity.XporterSetting;
import com.soldara.jiraxporter.ao.service.XporterSettingsAOService;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.commons.document.builder.api.format.BulkExportBreakPagesOptions;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.XporterExecutionContext;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.component.bulkexport.BulkExportManager;
import com.soldara.jiraxporter.component.bulkexport.BulkExportProcess;
import com.soldara.jiraxporter.component.service.XporterService;
import com.soldara.jiraxporter.condition.StructureAccessCondition;
import com.soldara.jiraxporter.manager.PermissionManager;
import com.soldara.jiraxporter.utils.DocumentBuildLookup;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;
import com.soldara.jiraxporter.utils.XporterUtils;

import standin.HostRule;

/**
 * Bulk export from the bulk-change wizard and the navigator, the navigator's XLSX of the current columns and the
 * Structure export, against the started host; the export itself behind the licence check.
 */
public class BulkExportTest {

    /**
     * Structure spec passed only to structure exports: process uses it for STRUCTURE_REPORT, and
     * the servlet test URL-encodes it into forestSpec.
     */
    private static final String FOREST = "{\"structureId\":1}";

    /**
     * A ClassRule, so every test shares one host, whose home holds the templates that start writes
     * and whose component lookup supplies the services.
     */
    @ClassRule
    public static final HostRule HOST = new HostRule();

    /**
     * Assigned in start before any test runs, then used by setting and by the structure access
     * condition.
     */
    private static XporterSettingsAOService settings;

    @BeforeClass
    public static void start() throws Exception {
        settings = HOST.host().getComponent(XporterSettingsAOService.class);
        // Template files are stored under names without extension; the names registered below
        // carry the .docx or .xlsx that the exports and the builder lookup go by.
        File templates = new File(HOST.home(), "ExporterTemplates");
        templates.mkdirs();
        // Each Word template gets one paragraph per line: bulk loops over the issues and prints
        // key and issue type name, so page breaks can fall between iterations, while plain prints
        // a single key.
        for (Map.Entry<String, List<String>> template : Map.of("bulk", List.of("&{for issues}", "${Key} ${IssueTypeName}", "&{end}"),
                "plain", List.of("${Key}")).entrySet()) {
            try (XWPFDocument word = new XWPFDocument(); FileOutputStream out = new FileOutputStream(new File(templates, template.getKey()))) {
                for (String line : template.getValue()) {
                    word.createParagraph().createRun().setText(line);
                }
                word.write(out);
            }
        }
        // One row per line in column 0, so each placeholder expands into its own cell, and the
        // structure test reads column 0 back.
        try (XSSFWorkbook excel = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(new File(templates, "forest"))) {
            Sheet sheet = excel.createSheet();
            String[] lines = {"&{for issues}", "${Key}", "${Summary}", "${ChildrenCount}", "${Children[0].Key}", "&{end}"};
            for (int i = 0; i < lines.length; i++) {
                sheet.createRow(i).createCell(0).setCellValue(lines[i]);
            }
            excel.write(out);
        }
        XporterTemplateAOService templateService = HOST.host().getComponent(XporterTemplateAOService.class);
        // Each registration ties a display name and a file name to a stored file key; process and
        // the form posts pick templates by file name, while the structure servlet call passes the
        // stored key forest.
        templateService.create("Bulk", "", "Bulk.docx", "bulk", Map.of("2", true), null);
        templateService.create("Forest", "", "Forest.xlsx", "forest", Map.of("7", true), null);
        templateService.create("Plain", "", "Plain.docx", "plain", Map.of("2", true), null);
    }

    @Test
    public void theWizardLeadsToTheExportWhichTheLicenceRefuses() throws Exception {
        String wizard = "/secure/BulkChooseOperation.jspa";
        // The bulk wizard must offer the Xporter operation and list OPS-4 before it is chosen.
        String page = call("GET", wizard + "?jqlQuery=" + encode("project = OPS"), null, 200);
        assertTrue(page, page.contains("Export with Xporter") && page.contains("OPS-4"));
        // The wizard's atl_token is reused for choosing the operation and for the perform; the
        // perform without it is refused with 403.
        String token = find("name=\"atl_token\" value=\"([^\"]+)\"", page);
        // send is used so that the 302 and its Location header can be read directly.
        HttpURLConnection chosen = HOST.send("POST", wizard, "admin", HostRule.FORM, ("atl_token=" + token + "&jqlQuery=" + encode("project = OPS")
                + "&issue=OPS-1&issue=OPS-2&operation=bulk.export.operation.name").getBytes(StandardCharsets.UTF_8));
        assertEquals(302, chosen.getResponseCode());
        assertTrue(chosen.getHeaderField("Location").endsWith("/secure/BulkExportDetails.jspa"));
        // The details page already shows the licence message, yet the perform below still starts a
        // process.
        assertTrue(call("GET", "/secure/BulkExportDetails.jspa", null, 200).contains("The licence is not valid."));

        String perform = "/secure/BulkExport!perform.jspa";
        String form = "template=Bulk.docx&fileType=DOCX&breaktype=" + encode("Issue Types");
        call("POST", perform, form, 403);
        // With the token the perform answers a page holding processId; finished polls it, and the
        // last report must say NOK with the failure text, since the licence check stops the
        // export.
        String started = call("POST", perform, form + "&atl_token=" + token, 200);
        String progress = finished(find("processId=([\\w-]+)", started));
        assertTrue(progress, progress.contains("\"result\":\"NOK\"") && progress.contains("The export failed."));
    }

    @Test
    public void theIssueLimitAndTheSimultaneousRequestsRefuseTheExport() throws Exception {
        String token = find("name=\"atl_token\" value=\"([^\"]+)\"", call("GET", "/secure/BulkChooseOperation.jspa", null, 200));
        // Token and JQL travel in the query string, so call sends no body.
        String perform = "/secure/BulkExport!perform.jspa?atl_token=" + token + "&template=Bulk.docx&fileType=DOCX&xporterjql=" + encode("project = OPS");
        // project = OPS matches at least OPS-1 to OPS-4, four issues against a limit of 3, and the
        // export is refused with the no-issues message.
        String limit = setting("BULK_EXPORT_ISSUES_LIMIT", "3");
        try {
            assertTrue(call("POST", perform, null, 200).contains("There are no issues to export."));
            // Appending AND makes the JQL incomplete, which ends in the same no-issues message.
            assertTrue(call("POST", perform + encode(" AND"), null, 200).contains("There are no issues to export."));
        } finally {
            // The old limit goes back even when an assertion fails, so later tests see the host's
            // own setting.
            setting("BULK_EXPORT_ISSUES_LIMIT", limit);
        }
        // With one simultaneous request allowed, a single registered process under the id running
        // fills the slot.
        String simultaneous = setting("BULK_EXPORT_SIMULTANEOUS_REQUESTS", "1");
        process(ProcessParameters.create(XporterExecutionContext.MULTI_ISSUE, new ExportProgressInfo("running")));
        try {
            assertTrue(call("POST", perform, null, 200).contains("Too many exports are running"));
        } finally {
            // Completing the task frees the slot for the other tests sharing this host.
            BulkExportManager.getInstance().completeUndergoingTask("running");
            setting("BULK_EXPORT_SIMULTANEOUS_REQUESTS", simultaneous);
        }
    }

    @Test
    public void theNavigatorExportsItsColumnsToXlsx() throws Exception {
        // issuetype != 5 drops issues of that type, and ORDER BY key fixes the row order being
        // compared.
        HttpURLConnection view = HOST.send("GET", "/sr/xporter-excel-view?jqlQuery=" + encode("project = OPS AND issuetype != 5 ORDER BY key"), "admin", null, null);
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", view.getContentType());
        List<String> rows = new ArrayList<>();
        String footer = "";
        try (InputStream in = view.getInputStream(); XSSFWorkbook xlsx = new XSSFWorkbook(in)) {
            for (Row row : xlsx.getSheetAt(0)) {
                // Cells 1 and 2 hold key and summary; each row overwrites footer with its column
                // 0, so the last row's value remains.
                rows.add(new DataFormatter().formatCellValue(row.getCell(1)) + "|" + new DataFormatter().formatCellValue(row.getCell(2)));
                footer = new DataFormatter().formatCellValue(row.getCell(0));
            }
        }
        // Only the header and OPS-1 to OPS-3 are compared; later rows matter only for the footer.
        assertEquals(List.of("Key|Summary", "OPS-1|Provision the export server", "OPS-2|Old backups fill the disk",
                "OPS-3|Rotate the mail server certificate"), rows.subList(0, 4));
        // The footer names the generating user, a date in the shape of Date.toString and a version
        // number.
        assertTrue(footer, footer.matches("Generated by Ada Admin at \\w{3} \\w{3} \\d+ .* with 5\\.1\\.2"));
    }

    @Test
    public void theXporterEntriesOfTheExportMenusLeadThroughTheLoginToTheExportForm() throws Exception {
        String form = "/secure/BulkExport!details.jspa?";
        String base = HOST.host().getBaseUrl();
        // The single-issue view redirects to the details form with singleMode=true and a key JQL;
        // the search view below passes its query on as xporterjql.
        assertEquals(base + form + "singleMode=true&xporterjql=" + encode("key = OPS-1"),
                HOST.send("GET", "/si/xporter-issue-view/OPS-1", "admin", null, null).getHeaderField("Location"));
        // Sent with no user, so that asking for the form next leads to the login page.
        String search = HOST.send("GET", "/sr/xporter-search-view?jqlQuery=" + encode("project = OPS"), null, null, null).getHeaderField("Location");
        assertEquals(base + form + "xporterjql=" + encode("project = OPS"), search);
        // The login redirect carries the form path after os_destination=, whose 15 characters are
        // skipped before decoding.
        String login = HOST.send("GET", search.substring(base.length()), null, null, null).getHeaderField("Location");
        String destination = URLDecoder.decode(login.substring(login.indexOf("os_destination=") + 15), StandardCharsets.UTF_8);
        assertEquals(search.substring(base.length()), destination);
        // Logging in as jdoe with that destination must redirect to the absolute form URL that the
        // search view gave.
        HttpURLConnection loggedIn = HOST.send("POST", "/login.jsp", null, HostRule.FORM,
                ("os_username=jdoe&os_password=jdoe&os_destination=" + encode(destination)).getBytes(StandardCharsets.UTF_8));
        assertEquals(search, loggedIn.getHeaderField("Location"));
        // The form itself answers 200 and shows the licence message.
        assertTrue(HOST.call("GET", destination, null, null, null, 200).contains("The licence is not valid."));
    }

    @Test
    public void theStructureExportIsRefusedAndItsForestRowsComeOutBehindTheCheck() throws Exception {
        setting("ENABLE_XPORTER_FOR_STRUCTURE", "true");
        // Even with the structure setting on, the access condition answers false for an empty
        // context.
        assertFalse(new StructureAccessCondition(HOST.host().getComponent(PermissionManager.class), settings).shouldDisplay(Map.of()));
        // The structure servlet answers the process id as its body, which is polled like a bulk
        // export and ends NOK.
        String id = call("GET", "/plugins/servlet/xporter/structureexport?templateId=forest&outputType=XLSX&forestSpec=" + encode(FOREST), null, 200);
        String progress = finished(id);
        assertTrue(progress, progress.contains("\"result\":\"NOK\""));

        // STRUCTURE_REPORT makes process choose Forest.xlsx, XLSX and the forest spec, and convert
        // gets an empty issue list, so the rows in the output come from the forest.
        ProcessParameters parameters = ProcessParameters.create(XporterExecutionContext.STRUCTURE_REPORT, new ExportProgressInfo("forest"));
        List<String> cells = new ArrayList<>();
        try (XSSFWorkbook xlsx = new XSSFWorkbook(new ByteArrayInputStream(convert(process(parameters), parameters, List.of())))) {
            xlsx.getSheetAt(0).forEach(row -> cells.add(new DataFormatter().formatCellValue(row.getCell(0))));
        }
        // Eight cells are two forest rows times the four placeholder lines: an empty key, summary
        // Servers, 2 children, first child OPS-1; then OPS-2 with its summary, 0 children and an
        // empty first-child cell.
        assertEquals(List.of("", "Servers", "2", "OPS-1", "OPS-2", "Old backups fill the disk", "0", ""), cells);
    }

    @Test
    public void behindTheCheckTheExportReportsProgressBreaksPagesPerIssueTypeAndIsCancelled() throws Exception {
        // With IssueTypes, breaks fall between issues of different type; the expected Task, Bug,
        // Task order puts a break between each adjacent pair.
        ProcessParameters parameters = ProcessParameters.create(XporterExecutionContext.MULTI_ISSUE, BulkExportBreakPagesOptions.IssueTypes,
                new ExportProgressInfo("bulk"));
        BulkExportProcess process = process(parameters);
        List<Issue> issues = new ArrayList<>();
        for (String key : new String[] {"OPS-1", "OPS-2", "OPS-3"}) {
            issues.add(ComponentAccessor.getIssueManager().getIssueObject(key));
        }
        try (XWPFDocument word = new XWPFDocument(new ByteArrayInputStream(convert(process, parameters, issues)))) {
            // A paragraph whose XML holds a page break maps to page and any other to its text, so
            // the breaks and issue lines compare as one ordered list.
            assertEquals(List.of("OPS-1 Task", "page", "OPS-2 Bug", "page", "OPS-3 Task"), word.getParagraphs().stream()
                    .map(p -> p.getCTP().xmlText().contains("w:type=\"page\"") ? "page" : p.getText()).toList());
        }
        // After the direct conversion the manager reports 90 for this still-registered task.
        assertEquals(90, BulkExportManager.getInstance().getTaskProgress("bulk"));

        // jdoe is refused the cancel with 403; the admin's cancel answers the cancelled message.
        HOST.call("DELETE", "/rest/jiraxporter/1.0/documents/bulk/cancel", "jdoe", null, null, 403);
        String cancelled = call("DELETE", "/rest/jiraxporter/1.0/documents/bulk/cancel", null, 200);
        assertTrue(cancelled, cancelled.contains("The export was cancelled."));
        // Cancelling clears the continue flag both on the process's parameters and on the
        // ProcessParameters.
        assertFalse(process.getXporterDocGenParameters().isToContinue() || parameters.isToContinue());
        // Asking progress for the cancelled id then answers 500.
        call("POST", "/plugins/servlet/xporter/bulkexport?processId=bulk", null, 500);
    }

    @Test
    public void aPlainTemplateWhoseExportFailsComesBackWithTheError() throws Exception {
        ProcessParameters parameters = ProcessParameters.create(XporterExecutionContext.MULTI_ISSUE, BulkExportBreakPagesOptions.Projects,
                new ExportProgressInfo("plain"));
        BulkExportProcess process = process(parameters);
        // process gives every non-structure export Bulk.docx, so the template is switched before
        // converting.
        process.getXporterDocGenParameters().setTemplate("Plain.docx");
        List<Issue> issues = List.of(ComponentAccessor.getIssueManager().getIssueObject("OPS-1"), ComponentAccessor.getIssueManager().getIssueObject("OPS-2"));
        try (XWPFDocument word = new XWPFDocument(new ByteArrayInputStream(convert(process, parameters, issues)))) {
            // The builder still returns a document, with the error text as its last paragraph.
            String text = word.getParagraphs().get(word.getParagraphs().size() - 1).getText();
            assertTrue(text, text.startsWith("An error has occurred while Xporter was generating the report"));
        }
    }

    /** A bulk export of the three OPS issues by the admin, registered with the manager under its id and not started. */
    private static BulkExportProcess process(ProcessParameters parameters) {
        ApplicationUser admin = ComponentAccessor.getUserManager().getUserByName("admin");
        // convert reads the logged-in user back from the authentication context and passes it to
        // the builder.
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(admin);
        // Only STRUCTURE_REPORT switches to the forest template, XLSX and the forest spec; any
        // other context gets the Word bulk template.
        boolean forest = parameters.getXporterExecutionContext() == XporterExecutionContext.STRUCTURE_REPORT;
        XporterDocGenParameters params = new XporterDocGenParameters("OPS-1;OPS-2;OPS-3", forest ? "Forest.xlsx" : "Bulk.docx",
                forest ? "XLSX" : "DOCX", !forest, null, forest ? FOREST : null, null, null, "false", true, "issues", null);
        BulkExportProcess process = new BulkExportProcess(HOST.host().getComponent(XporterService.class), params, parameters);
        // Registration makes the id known to getTaskProgress, to cancel and to
        // completeUndergoingTask.
        BulkExportManager.getInstance().addUndergoingTask(process);
        return process;
    }

    /** Sets a setting (null removes it) and answers its value before. */
    private static String setting(String key, String value) {
        XporterSetting before = settings.getByKey(key);
        // Deleting first keeps a single entry per key; answering null for an absent key lets the
        // caller pass it back to remove the setting again.
        if (before != null) {
            settings.delete(before);
        }
        if (value != null) {
            settings.create(key, value);
        }
        return before == null ? null : before.getSettingValue();
    }

    /** What the process runs after the licence check: the document builder for its template, converted. */
    private static byte[] convert(BulkExportProcess process, ProcessParameters parameters, List<Issue> issues) throws Exception {
        XporterDocGenParameters params = process.getXporterDocGenParameters();
        // The builder is looked up by template extension and output type, with the user, issues,
        // process id and the template's mappings; its convert answers the document bytes.
        return HOST.host().getComponent(DocumentBuildLookup.class).lookup(XporterUtils.getTemplateExtension(params.getTemplate()), params.getFileType(),
                ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), issues, params, process.getProcessId(),
                XporterUtils.getTemplateUsedMappings(params.getTemplate()), parameters).convert(parameters);
    }

    /** Polls the progress servlet until the export has finished; answers its last report. */
    private static String finished(String processId) throws Exception {
        String progress = "";
        // At most 40 polls 250 ms apart, about 10 seconds; when finished never appears, the last
        // report is answered and the caller's assertion shows it.
        for (int i = 0; i < 40 && !progress.contains("finished"); i++) {
            Thread.sleep(250);
            progress = call("POST", "/plugins/servlet/xporter/bulkexport?processId=" + processId, null, 200);
        }
        return progress;
    }

    /** A call as admin, with the form as its body when there is one; the answer's text. */
    private static String call(String method, String path, String form, int status) throws Exception {
        // The form content type is sent even when there is no body; HOST.call checks the status.
        return HOST.call(method, path, "admin", HostRule.FORM, form == null ? null : form.getBytes(StandardCharsets.UTF_8), status);
    }

    private static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // A missing match fails the test with the whole page as message; group 1 is the captured
        // value.
        assertTrue(text, matcher.find());
        return matcher.group(1);
    }

    private static String encode(String text) {
        // UTF-8 form encoding, so spaces become + and = becomes %3D.
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
