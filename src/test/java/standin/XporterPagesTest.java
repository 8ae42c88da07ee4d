/*
 * Drives the plug-in's pages through the host of HostRule as different users and checks two
 * things: the text each request returns, and what the settings, scheme, template and security
 * services hold afterwards. page() makes a GET or a POST from form fields, and set() writes a
 * setting whether or not it exists yet. All tests share one host and the static settings service,
 * so a test that changes global settings restores them in a finally block. JUnit fixes no order
 * among the tests.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.google.gson.Gson;
import com.soldara.jiraxporter.ao.entity.XporterSecurity;
import com.soldara.jiraxporter.ao.entity.XporterSetting;
import com.soldara.jiraxporter.ao.service.XporterSchemeAOService;
import com.soldara.jiraxporter.ao.service.XporterSecurityAOService;
import com.soldara.jiraxporter.ao.service.XporterSettingsAOService;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.security.AsymmetricCipherImpl;

/**
 * The plug-in's pages served by the host: the admin actions, the project tab and the issue page's export panel.
 */
public class XporterPagesTest {

    @ClassRule
    public static final HostRule HOST = new HostRule();

    private static XporterSettingsAOService settings;

    @BeforeClass
    public static void start() throws Exception {
        settings = HOST.host().getComponent(XporterSettingsAOService.class);
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(ComponentAccessor.getUserManager().getUserByName("admin"));
    }

    /** GET, or POST of the form fields name=value..., as the user; the page's text. */
    private static String page(String user, String path, String... form) throws Exception {
        // Fields are joined with "&" as they are, without URL encoding, so one argument may carry
        // several fields and callers must encode values themselves. For example, the fields "a=1"
        // and "b=2&c=3" post a=1&b=2&c=3. No fields gives a null body and so a GET, and paths
        // under /rest send the body as JSON.
        byte[] body = form.length > 0 ? String.join("&", form).getBytes(StandardCharsets.UTF_8) : null;
        return HOST.call(body == null ? "GET" : "POST", path, user, path.startsWith("/rest") ? "application/json" : HostRule.FORM, body, 200);
    }

    /**
     * Looks the key up first, so a repeated call updates that row by its id instead of adding a
     * second row with the same key.
     */
    private static void set(String key, String value) {
        XporterSetting setting = settings.getByKey(key);
        if (setting == null) {
            settings.create(key, value);
        } else {
            settings.update(setting.getID(), key, value);
        }
    }

    @Test
    public void adminPagesOpenForTheAdminAndRefuseOthersWhereTheyCheck() throws Exception {
        // The edit-permissions page is expected to show this scheme's name, and its id goes into
        // every path.
        int scheme = HOST.host().getComponent(XporterSchemeAOService.class).create("Open scheme", "for the page").getID();
        // Maps each action name to a text the admin's page must contain; Map.of takes at most ten
        // pairs, and nine are used here.
        Map<String, String> pages = Map.of("XporterGlobalAdmin", "Output formats", "XporterLicenseAdmin", "No licence is installed.",
                "XporterTemplatesAdmin", "templates/templateScopes", "XporterServersAdmin", "servers/confluencelinks",
                "XporterScheduledReportsAdmin", "scheduledreports", "XporterAuthenticationAdmin", "usernamecipher",
                "XporterStoreAdmin", "store/template", "XporterPermissionsAdmin", "XporterEditPermissionsAdmin.jspa?schemeId=",
                "XporterEditPermissionsAdmin", "Open scheme");
        // Only these six are also opened as a second user, and each must refuse that user.
        List<String> checked = List.of("XporterGlobalAdmin", "XporterLicenseAdmin", "XporterTemplatesAdmin", "XporterServersAdmin",
                "XporterScheduledReportsAdmin", "XporterAuthenticationAdmin");
        for (Map.Entry<String, String> entry : pages.entrySet()) {
            String path = "/secure/" + entry.getKey() + ".jspa?schemeId=" + scheme;
            assertTrue(entry.getKey(), page("admin", path).contains(entry.getValue()));
            if (checked.contains(entry.getKey())) {
                assertTrue(entry.getKey(), page("jdoe", path).contains("You may not open this page"));
            }
        }
    }

    @Test
    public void globalSettingsAreSavedAndAWrongLimitOrNoFormatIsRefused() throws Exception {
        // Shared by both posts. No anonymous-requests field is sent, and the first post still
        // stores ALLOW_ANONYMOUS_REQUESTS as "false", as for an unchecked box.
        String form = "globalConfigSumit=true&defaultOutputFormat=PDF&bulkExportBreakPages=Issues&bulkExportSimultaneousRequests=5&enableSingleIssuePanel=on";
        String saved = page("admin", "/secure/XporterGlobalAdmin.jspa", form, "outputFormatTypes=PDF&outputFormatTypes=DOCX&bulkExportIssuesLimit=500");
        assertTrue(saved.contains("The settings were saved."));
        assertEquals("[\"PDF\",\"DOCX\"]", settings.getByKey("OUTPUT_FORMAT_TYPES_SELECTED").getSettingValue());
        assertEquals("500", settings.getByKey("BULK_EXPORT_ISSUES_LIMIT").getSettingValue());
        // The form's "Issues" is stored as "ISSUES".
        assertEquals("ISSUES", settings.getByKey("BULK_EXPORT_BREAK_PAGES").getSettingValue());
        assertEquals("false", settings.getByKey("ALLOW_ANONYMOUS_REQUESTS").getSettingValue());

        // Sends limit 0 and no outputFormatTypes at all: both errors must show, and the values
        // stored by the first post must stay as they were.
        String refused = page("admin", "/secure/XporterGlobalAdmin.jspa", form, "bulkExportIssuesLimit=0");
        assertTrue(refused.contains("The maximum number of issues must be a positive number."));
        assertTrue(refused.contains("Output formats: select at least one."));
        assertEquals("500", settings.getByKey("BULK_EXPORT_ISSUES_LIMIT").getSettingValue());
        assertEquals("[\"PDF\",\"DOCX\"]", settings.getByKey("OUTPUT_FORMAT_TYPES_SELECTED").getSettingValue());
    }

    @Test
    public void issuePageShowsTheExportPanelToWhomTheSchemeAllowsUnlessItIsOff() throws Exception {
        XporterTemplateAOService templates = HOST.host().getComponent(XporterTemplateAOService.class);
        // The two templates differ only in which key of this map is true, 4 here and 2 in the bulk
        // map. The panel must list the first and not the second, even though the scheme names
        // both.
        Map<String, Boolean> single = Map.of("1", false, "2", false, "3", false, "4", true, "5", false, "6", false, "7", false);
        Map<String, Boolean> bulk = Map.of("1", false, "2", true, "3", false, "4", false, "5", false, "6", false, "7", false);
        int one = templates.create("Single one", "", "single.docx", "single-id", single, List.of()).getID();
        int other = templates.create("Bulk only", "", "bulk.docx", "bulk-id", bulk, List.of()).getID();
        XporterSchemeAOService schemes = HOST.host().getComponent(XporterSchemeAOService.class);
        // The scheme names both templates for issue type 10001 with a role list and is assigned to
        // project 10000 only. OPS-1 is in project 10001, as the project tab test shows, so no
        // scheme reaches it.
        int scheme = schemes.create("Admins export stories", "", "{\"roles\":[10002],\"groups\":[],\"issueTypes\":[{\"id\":\"10001\",\"templates\":["
                + one + "," + other + "]}]}").getID();
        schemes.addSchemeToProject(10000L, new Integer[] {scheme});
        set("ENABLE_ALL_PROJECTS_AND_USERS", "false");
        set("ENABLE_SINGLE_ISSUE_VIEW_PANEL", "true");
        try {
            String shown = page("admin", "/browse/DEMO-1");
            assertTrue(shown.contains("<h1>DEMO-1 Export issues to Word</h1>"));
            assertTrue(shown.contains("action=\"/jira/plugins/servlet/xporter/issueexport\""));
            assertTrue(shown.contains("<option value=\"Single one\""));
            assertFalse(shown.contains("Bulk only"));
            assertFalse(page("jdoe", "/browse/DEMO-1").contains("issueexport"));
            set("ALLOW_ANONYMOUS_REQUESTS", "true");
            // With anonymous requests allowed but not all projects enabled, an anonymous call on
            // OPS-1 shows the panel with no templates, since no scheme covers that project.
            assertTrue(page(null, "/browse/OPS-1").contains("There are no templates you may use here."));
            set("ENABLE_ALL_PROJECTS_AND_USERS", "true");
            // Once all projects and users are enabled, the same anonymous call on the project
            // without a scheme lists Single one.
            assertTrue(page(null, "/browse/OPS-1").contains("<option value=\"Single one\""));
            set("ENABLE_SINGLE_ISSUE_VIEW_PANEL", "false");
            assertFalse(page("admin", "/browse/DEMO-1").contains("issueexport"));
        } finally {
            set("ENABLE_ALL_PROJECTS_AND_USERS", "true");
            set("ENABLE_SINGLE_ISSUE_VIEW_PANEL", "true");
            set("ALLOW_ANONYMOUS_REQUESTS", "false");
        }
    }

    @Test
    public void projectTabOpensForTheProjectAdminAndAssignsSchemes() throws Exception {
        // The second user must be let into OPS's tab, which names the project and points at its
        // scheme endpoint under project id 10001.
        String tab = page("asmith", "/secure/XporterManageProject.jspa?projectKey=OPS");
        assertTrue(tab.contains("<b>Operations</b> (OPS)"));
        assertTrue(tab.contains("projects/10001/scheme"));
        assertTrue(page("jdoe", "/secure/XporterManageProject.jspa?projectKey=OPS").contains("You may not open this page"));

        int scheme = HOST.host().getComponent(XporterSchemeAOService.class).create("Ops scheme", "").getID();
        page("asmith", "/rest/jiraxporter/1.0/projects/10001/scheme", "{\"schemes\":[" + scheme + "]}");
        assertTrue(page("asmith", "/rest/jiraxporter/1.0/projects/10001/scheme").contains("\"name\":\"Ops scheme\""));
    }

    @Test
    public void credentialsAreSavedEncryptedWithTheStoredKeyAndRemoved() throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, AsymmetricCipherImpl.getInstance().getPublicKey());
        String form = "authenticationConfigSumit=true&requestType=save";
        for (String field : new String[] {"usernamecipher=ftpuser", "userpasswordcipher=s3cret pass"}) {
            // Splitting on "=" keeps only the part before any second "=", so these test values
            // must not contain one.
            String[] pair = field.split("=");
            String cipher = Base64.getEncoder().encodeToString(rsa.doFinal(pair[1].getBytes(StandardCharsets.UTF_8)));
            // Base64 text may hold +, / and =, which form decoding would change, hence the URL
            // encoding on top.
            form += "&" + pair[0] + "=" + URLEncoder.encode(cipher, StandardCharsets.UTF_8);
        }
        assertTrue(page("admin", "/secure/XporterAuthenticationAdmin.jspa", form).contains("The credentials were saved."));

        XporterSecurityAOService security = HOST.host().getComponent(XporterSecurityAOService.class);
        // Takes the first stored row, so the table must hold no older row when this test runs.
        XporterSecurity row = security.getAll().get(0);
        // The row keeps its private key as a Gson JSON byte array in PKCS#8 form. Decrypting with
        // that key shows the stored username and password are ciphertexts under the row's own key
        // pair.
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(new Gson().fromJson(row.getPrivateKeyValue(), byte[].class))));
        assertEquals("ftpuser", new String(rsa.doFinal(Base64.getDecoder().decode(row.getUsernameValue())), StandardCharsets.UTF_8));
        assertEquals("s3cret pass", new String(rsa.doFinal(Base64.getDecoder().decode(row.getPasswordValue())), StandardCharsets.UTF_8));

        page("admin", "/secure/XporterAuthenticationAdmin.jspa", "requestType=remove&removeuser=true");
        assertTrue(security.getAll().stream().noneMatch(left -> left.getID() == row.getID()));
    }
}
