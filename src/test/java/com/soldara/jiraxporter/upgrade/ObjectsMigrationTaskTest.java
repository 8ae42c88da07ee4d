/*
 * Seeds an empty jira.home with data in the old shapes before the host's first start, then checks
 * what the upgrade tasks made of it. The seed writes one old security row, whose keys are raw byte
 * arrays, and a set of settings into the property store. Starting the host runs the upgrade. The
 * first test then checks the settings rows, the migrated security row, the public key the cipher
 * serves and an emptied backup table. The second test checks that the old role, group and
 * issue-type selections become a single permission scheme for one project, and that a restart
 * neither duplicates nor changes that scheme.
 */
package com.soldara.jiraxporter.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.gson.Gson;
import com.soldara.jiraxporter.ao.entity.XporterScheme;
import com.soldara.jiraxporter.ao.entity.XporterSecurity;
import com.soldara.jiraxporter.ao.entity.XporterSecurityBackup;
import com.soldara.jiraxporter.ao.service.XporterSchemeAOService;
import com.soldara.jiraxporter.ao.service.XporterSecurityAOService;
import com.soldara.jiraxporter.ao.service.XporterSettingsAOService;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.commons.document.builder.api.format.BulkExportBreakPagesOptions;
import com.soldara.jiraxporter.upgrade.subtasks.XporterUpgradeSubtaskV300;
import com.soldara.jiraxporter.security.AsymmetricCipherImpl;
import com.soldara.jiraxporter.utils.PropertyObject;

import standin.H2ActiveObjects;
import standin.HostRule;

/**
 * The upgrade tasks at the start move data of the old shapes to the current ones: the security rows of model version
 * 0 (keys as bytes) through the backup table, and the settings in Jira's property store to settings rows.
 */
public class ObjectsMigrationTaskTest {

    /**
     * Static because seed runs inside the class rule before any test exists; the first test
     * compares the migrated row and the cipher's key against this pair.
     */
    private static KeyPair keys;

    @ClassRule
    public static final HostRule HOST = new HostRule() {
        // Runs against the empty home before the host starts, so the upgrade sees only the old
        // rows, properties and files written here.
        @Override
        protected void seed(File home) throws Exception {
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            // The old-model entity is written through its own store, which is closed before the
            // host opens the same database.
            H2ActiveObjects old = new H2ActiveObjects(home);
            // The key columns take the encoded key bytes as they are, which is the old model's
            // shape that the upgrade must convert.
            old.create(com.soldara.jiraxporter.ao.upgrade.v1.XporterSecurity.class, Map.of("ALGORITHM_KEY", "RSA", "PUBLIC_VALUE", keys.getPublic().getEncoded(),
                    "PRIVATE_VALUE", keys.getPrivate().getEncoded(), "CIPHERTRANS_VALUE", "RSA/ECB/PKCS1Padding", "CHARSET_VALUE", "UTF8", "KEYSIZE_VALUE", 2048));
            old.close();
            // The subtask is used here only to reach the property sets that hold the old settings.
            XporterUpgradeSubtaskV300 properties = new XporterUpgradeSubtaskV300();
            properties.getPropertySet(PropertyObject.BULK_EXPORT_ISSUES_LIMIT).setText("BULK_EXPORT_ISSUES_LIMIT", "250");
            // The break-pages setting has the old value "true"; the first test expects it to come
            // out as the Issues option.
            properties.getPropertySet(PropertyObject.BULK_EXPORT_BREAK_PAGES).setText("BULK_EXPORT_BREAK_PAGES", "true");
            properties.getPropertySet(PropertyObject.OUTPUT_FORMAT_DEFAULT).setString("OUTPUT_FORMAT_DEFAULT", "PDF");
            properties.getPropertySet(PropertyObject.ROLES_SELECTED).setText("ROLES_SELECTED", "{\"OPS\":[\"10100\"]}");
            properties.getPropertySet(PropertyObject.GROUPS_SELECTED).setText("GROUPS_SELECTED", "{\"OPS\":[\"developers\"]}");
            properties.getPropertySet(PropertyObject.ISSUE_TYPES_SELECTED).setText("ISSUE_TYPES_SELECTED", "{\"OPS\":[\"1\"]}");
            // The selection names the template by file name, so old.docx is created under
            // ExporterTemplates below; the scheme test expects that name to be replaced by the id
            // of the template row made from the file.
            properties.getPropertySet(PropertyObject.TEMPLATES_ISSUE_TYPES_SELECTED).setText("TEMPLATES_ISSUE_TYPES_SELECTED", "{\"OPS\":{\"1\":[\"old.docx\"]}}");
            new File(home, "ExporterTemplates").mkdirs();
            new File(home, "ExporterTemplates/old.docx").createNewFile();
        }
    };

    @Test
    public void oldSecurityRowsAndPropertySettingsAreMigrated() throws Exception {
        XporterSettingsAOService settings = HOST.host().getComponent(XporterSettingsAOService.class);
        assertEquals("250", settings.getByKey("BULK_EXPORT_ISSUES_LIMIT").getSettingValue());
        assertEquals(BulkExportBreakPagesOptions.Issues.getValue(), settings.getByKey("BULK_EXPORT_BREAK_PAGES").getSettingValue());
        // The migrated output format is read back under the key DEFAULT_OUTPUT_FORMATT, not under
        // the property's name.
        assertEquals("PDF", settings.getByKey("DEFAULT_OUTPUT_FORMATT").getSettingValue());
        // Settings that had no old property are expected too, with anonymous requests set to
        // "false".
        assertEquals("false", settings.getByKey("ALLOW_ANONYMOUS_REQUESTS").getSettingValue());
        assertEquals("511", settings.getByKey("DB_VERSION").getSettingValue());

        List<XporterSecurity> rows = HOST.host().getComponent(XporterSecurityAOService.class).getAll();
        assertEquals(1, rows.size());
        // The private key goes from raw bytes to the Gson JSON of the same byte array, so the
        // expected value is built the same way.
        assertEquals(new Gson().toJson(keys.getPrivate().getEncoded()), rows.get(0).getPrivateKeyValue());
        // The cipher must load the migrated row and give back the seeded public key, byte for
        // byte.
        assertArrayEquals(keys.getPublic().getEncoded(), AsymmetricCipherImpl.getInstance().getPublicKey().getEncoded());
        // The backup table holds rows only while the move runs, so once the upgrade has finished
        // it must be empty.
        assertEquals(0, HOST.host().getComponent(ActiveObjects.class).find(XporterSecurityBackup.class).length);
    }

    @Test
    public void oldPermissionSettingsBecomeOneSchemeOfTheProject() throws Exception {
        // The first pass checks the scheme after the first start and the second pass after a
        // restart, so a rerun of the upgrade must not add a scheme.
        for (int start = 0; start < 2; start++) {
            if (start > 0) {
                HOST.restart();
            }
            XporterSchemeAOService schemes = HOST.host().getComponent(XporterSchemeAOService.class);
            // The old selections were keyed by OPS, and the expected scheme is the only one
            // assigned to project 10001.
            Integer[] assigned = schemes.getSchemesByProjectId(10001L);
            assertEquals(1, assigned.length);
            XporterScheme scheme = schemes.getByID(assigned[0]);
            assertEquals("Xporter Permission Scheme for Operations", scheme.getName());
            int template = HOST.host().getComponent(XporterTemplateAOService.class).getByFileName("old.docx").getID();
            // Role ids come out as numbers, group names stay strings, and the file name old.docx
            // is replaced by the id of its template row, read just above.
            assertEquals("{\"roles\":[10100],\"groups\":[\"developers\"],\"issueTypes\":[{\"id\":\"1\",\"templates\":[" + template + "]}]}", scheme.getConfig());
            // Counting all schemes, not only the project's, also catches a duplicate that the
            // restart might make elsewhere.
            assertEquals(1, schemes.getAll().size());
        }
    }
}
