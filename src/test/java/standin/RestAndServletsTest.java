/*
 * Exercises the plug-in's REST resources and export servlet over real HTTP against one host shared
 * by every test in the class, so data one test stores stays visible to the others. Most calls go
 * through rest(), which sends as admin and lets the JSON be written with single quotes. Calls as
 * another user or made anonymously use HOST.call directly with double-quoted JSON. Some setup goes
 * straight to the host's services rather than over HTTP.
 */
package standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.ClassRule;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.soldara.jiraxporter.ao.entity.XporterSetting;
import com.soldara.jiraxporter.ao.service.XporterDocumentAOService;
import com.soldara.jiraxporter.ao.service.XporterSettingsAOService;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.utils.LicenseManager;

/**
 * The plug-in's REST resources and its export servlet, used over HTTP against the started host.
 */
public class RestAndServletsTest {

    @ClassRule
    public static final HostRule HOST = new HostRule();

    /** A REST call as admin; single quotes in the JSON body stand for double ones. */
    private static String rest(String method, String path, String json, int status) throws Exception {
        // E.g. {'key':'A'} is sent as {"key":"A"}; every single quote is replaced, so values here
        // contain no apostrophes.
        return HOST.rest(method, path, json == null ? null : json.replace('\'', '"'), status);
    }

    private static JsonElement json(String text) {
        return JsonParser.parseString(text);
    }

    @Test
    public void templatesAreUploadedListedReadAndDeleted() throws Exception {
        // A minimal Word document with one ${Key} placeholder, kept in memory so the download can
        // be compared byte for byte.
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        try (XWPFDocument document = new XWPFDocument()) {
            document.createParagraph().createRun().setText("${Key}");
            document.write(docx);
        }
        // The upload answers the stored file's id as plain text, and the create request refers to
        // it.
        String fileId = HOST.call("POST", "/rest/jiraxporter/1.0/templates/file", "admin", "application/octet-stream", docx.toByteArray(), 200);
        String create = "{'name':'Report','fileName':'report.docx','fileId':'" + fileId + "','selectedScopes':['Bulk export']}";
        rest("PUT", "/templates", create, 200);
        rest("PUT", "/templates", create, 409);
        rest("PUT", "/templates", "{'name':'Other','fileName':'report.txt','fileId':'x','selectedScopes':[]}", 500);
        // Keeps the id of the listed template named Report; if none is listed, id stays 0 and the
        // next GET fails its status check.
        int id = 0;
        for (JsonElement listed : json(rest("GET", "/templates", null, 200)).getAsJsonArray()) {
            id = "Report".equals(listed.getAsJsonObject().get("name").getAsString()) ? listed.getAsJsonObject().get("id").getAsInt() : id;
        }
        JsonElement template = json(rest("GET", "/templates/" + id, null, 200));
        assertEquals("Report", template.getAsJsonObject().get("name").getAsString());
        // The create request's selectedScopes come back as a templateLocations map, e.g. Bulk
        // export mapped to true.
        assertTrue(template.getAsJsonObject().getAsJsonObject("templateLocations").get("Bulk export").getAsBoolean());
        assertArrayEquals(docx.toByteArray(), HOST.bytes("GET", "/rest/jiraxporter/1.0/templates/" + id + "/file", "admin", null, null, 200));
        rest("DELETE", "/templates/" + id, null, 200);
        rest("GET", "/templates/" + id, null, 404);
    }

    @Test
    public void settingsAreCreatedOnceAndUpdated() throws Exception {
        // The first PUT for a key creates it and answers its id; a second PUT for the same key
        // gets 500, so changes go through POST /settings/{id}.
        String id = json(rest("PUT", "/settings", "{'key':'DEFAULT_SERVER','value':'1'}", 200)).getAsJsonObject().get("id").getAsString();
        rest("PUT", "/settings", "{'key':'DEFAULT_SERVER','value':'2'}", 500);
        rest("POST", "/settings/" + id, "{'key':'DEFAULT_SERVER','value':'3'}", 200);
        assertEquals("3", json(rest("GET", "/settings?key=DEFAULT_SERVER", null, 200)).getAsJsonObject().get("value").getAsString());
        // Sent with HOST.call to act as a user other than admin, who is refused with 403.
        HOST.call("POST", "/rest/jiraxporter/1.0/settings/" + id, "jdoe", "application/json", "{\"key\":\"DEFAULT_SERVER\",\"value\":\"4\"}".getBytes(), 403);
    }

    @Test
    public void schemesAreConfiguredAndAssignedToProjects() throws Exception {
        rest("PUT", "/schemes", "{'name':'Export','description':'d'}", 200);
        rest("PUT", "/schemes", "{'name':'Export'}", 409);
        // Only this test creates schemes, so the first listed one is Export.
        String id = json(rest("GET", "/schemes", null, 200)).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
        rest("POST", "/schemes/" + id + "/config/roles", "{'roles':[10100]}", 200);
        int template = HOST.host().getComponent(XporterTemplateAOService.class).create("Unused", "", "unused.docx", "none", Map.of(), List.of()).getID();
        rest("DELETE", "/templates/" + template, null, 200);
        rest("POST", "/schemes/" + id + "/config/groups", "{'groups':['developers']}", 200);
        // The issue-type PUT answers the scheme's whole configuration, including the roles and
        // groups set earlier; JsonElement equality compares the trees, so field order does not
        // matter.
        assertEquals(json("{'roles':[10100],'groups':['developers'],'issueTypes':[{'id':'1','templates':[7]}]}"),
                json(rest("PUT", "/schemes/" + id + "/config/issuetypes", "[{'id':'1','templates':[7]}]", 200)));
        HOST.call("POST", "/rest/jiraxporter/1.0/projects/10001/scheme", "jdoe", "application/json", ("{\"schemes\":[" + id + "]}").getBytes(), 403);
        rest("POST", "/projects/10001/scheme", "{'schemes':[" + id + "]}", 200);
        assertEquals("Export", json(rest("GET", "/projects/10001/scheme", null, 200)).getAsJsonArray().get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void fileServersAreCreatedAndTested() throws Exception {
        // Common FTP fields ending in an open password key, so each request below appends the
        // right or a wrong password.
        String ftp = "'type':'FTP','basepath':'/out','host':'127.0.0.1','port':'" + OutsideServers.getFtpPort() + "','username':'" + OutsideServers.FTP_USER + "','password':";
        rest("PUT", "/servers", "{'name':'Ftp'," + ftp + "'" + OutsideServers.FTP_PASSWORD + "'}", 200);
        assertEquals("true", rest("POST", "/servers/test", "{" + ftp + "'" + OutsideServers.FTP_PASSWORD + "'}", 200));
        assertEquals("false", rest("POST", "/servers/test", "{" + ftp + "'wrong'}", 500));
        String link = json(rest("GET", "/servers/confluencelinks", null, 200)).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
        JsonElement spaces = json(rest("GET", "/servers/confluencespaces/" + link, null, 200));
        // The spaces answer wraps the remote reply as a numeric code and a body held as a JSON
        // string, which is parsed again below to take the first space key.
        assertEquals(2, spaces.getAsJsonObject().get("code").getAsInt());
        String space = json(spaces.getAsJsonObject().get("body").getAsString()).getAsJsonObject().getAsJsonArray("results").get(0).getAsJsonObject().get("key").getAsString();
        String pages = json(rest("GET", "/servers/confluencespacepages/" + link + "/" + space, null, 200)).getAsJsonObject().get("body").getAsString();
        String confluence = "'type':'CONFLUENCE','confluenceId':'" + link + "','spaceKey':'" + space + "','pageId':'"
                + json(pages).getAsJsonObject().getAsJsonArray("results").get(0).getAsJsonObject().get("id").getAsString()
                + "','username':'" + OutsideServers.CONFLUENCE_USER + "','password':";
        rest("PUT", "/servers", "{'name':'Wiki'," + confluence + "'" + OutsideServers.CONFLUENCE_PASSWORD + "'}", 200);
        assertEquals("true", rest("POST", "/servers/test", "{" + confluence + "'" + OutsideServers.CONFLUENCE_PASSWORD + "'}", 200));
        assertEquals("false", rest("POST", "/servers/test", "{" + confluence + "'wrong'}", 500));
        JsonElement listed = json(rest("GET", "/servers", null, 200));
        // Exactly the Ftp and Wiki servers, since no other test in this class adds servers.
        assertEquals(2, listed.getAsJsonArray().size());
        for (JsonElement server : listed.getAsJsonArray()) {
            // Listed servers carry no password, yet each one sent back as listed must still test
            // true.
            assertTrue(!server.getAsJsonObject().has("password"));
            assertEquals("true", rest("POST", "/servers/test", server.toString(), 200));
        }
    }

    @Test
    public void onlyOutputFormatsAnswerAnonymousCallers() throws Exception {
        assertTrue(json(HOST.call("GET", "/rest/jiraxporter/1.0/outputformatconfig", null, null, null, 200)).getAsJsonObject().has("DOCX"));
        HOST.call("GET", "/rest/jiraxporter/1.0/templates", null, null, null, 401);
    }

    @Test
    public void documentsGoToTheirCreatorOnly() throws Exception {
        // The logged-in user is set only around the service call, so the document is created as
        // that user, and then cleared for the calls that follow in this thread.
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(ComponentAccessor.getUserManager().getUserByName("jdoe"));
        HOST.host().getComponent(XporterDocumentAOService.class).create("done", "pdf", ".docx", "issues");
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(null);
        new File(HOST.home(), "tmp").mkdirs();
        // The GET answering %PDF shows that the document is served from tmp/done.pdf under
        // jira.home.
        Files.writeString(new File(HOST.home(), "tmp/done.pdf").toPath(), "%PDF");
        assertEquals("%PDF", HOST.call("GET", "/rest/jiraxporter/1.0/documents/done", "jdoe", null, null, 200));
        HOST.call("GET", "/rest/jiraxporter/1.0/documents/done", "admin", null, null, 403);
        assertTrue(rest("GET", "/documents/unknown", null, 404).contains("\"title\""));
    }

    @Test
    public void issueExportIsRefusedWithoutLicenceAndAboveTheLimit() throws Exception {
        HOST.host().getComponent(XporterTemplateAOService.class).create("Issue", "", "issue.docx", "none", Map.of(), List.of());
        XporterSettingsAOService settings = HOST.host().getComponent(XporterSettingsAOService.class);
        XporterSetting limit = settings.getByKey("BULK_EXPORT_ISSUES_LIMIT");
        // A missing setting passes a null id; either way the bulk limit is set to 1.
        settings.update(limit == null ? null : limit.getID(), "BULK_EXPORT_ISSUES_LIMIT", "1");
        String export = "/plugins/servlet/xporter/issueexport?outputType=DOCX&template=Issue&";
        // Single issues fail with the invalid-licence text even when the template is unknown.
        assertTrue(HOST.call("GET", export + "issueKey=OPS-1", "admin", null, null, 500).contains(LicenseManager.getInvalidLicense()));
        assertTrue(HOST.call("GET", export.replace("Issue", "No+such+template") + "issueKey=DEMO-1", "admin", null, null, 500).contains(LicenseManager.getInvalidLicense()));
        // The encoded jql is project = OPS; that selection fails with the above-limit message for
        // the limit of 1 rather than with the licence text.
        assertTrue(HOST.call("GET", export + "jql=project+%3D+OPS", "admin", null, null, 500).contains(ComponentAccessor.getComponent(I18nResolver.class)
                .getText("jiraxporter.user.bulkexport.message.selection.abovelimit", 1)));
    }
}
