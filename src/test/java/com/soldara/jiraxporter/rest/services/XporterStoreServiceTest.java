/*
 * Drives the template store over REST as one ordered scenario. It reads the Excel catalogue and
 * the list of types, then installs the single catalogue entry by sending its JSON back unchanged.
 * It then checks the file, the template row and the store row that the install leaves behind, and
 * expects a repeated install to get 409. Deleting by store id 2 removes the file and both rows,
 * and a repeated delete gets 404. Each step depends on the state the step before it left, so the
 * steps stay in one test method.
 */
package com.soldara.jiraxporter.rest.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.soldara.jiraxporter.ao.service.XporterStoreTemplateAOService;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;

import standin.HostRule;

/**
 * Browsing the template store and installing, listing and deleting one of its templates, through REST /store.
 */
public class XporterStoreServiceTest {

    /**
     * The host starts once for the class, so the preinstalled template checked at the end already
     * exists from that first start.
     */
    @ClassRule
    public static final HostRule HOST = new HostRule();

    @Test
    public void browseInstallListAndDelete() throws Exception {
        JsonArray catalogue = JsonParser.parseString(HOST.rest("GET", "/store/template?type=Excel", null, 200)).getAsJsonArray();
        assertEquals(1, catalogue.size());
        // The entry's raw JSON is both checked and reused as the install body, so the install
        // receives exactly what the catalogue served.
        String listTemplate = catalogue.get(0).toString();
        assertTrue(listTemplate, listTemplate.contains("\"name\":\"Issue List\""));
        assertEquals("[\"Word\",\"Excel\"]", HOST.rest("GET", "/store/template/types", null, 200));

        HOST.rest("PUT", "/store/template/install", listTemplate, 200);
        // The expected file name carries the store id 2, the same id the delete below uses.
        File file = new File(XporterTemplatesService.buildTemplatesPath(), "store-2-issue-list.xlsx");
        assertTrue(file.length() > 0);
        XporterTemplateAOService templates = HOST.host().getComponent(XporterTemplateAOService.class);
        assertEquals("Issue List", templates.getByFileUid("store-2-issue-list.xlsx").getName());
        // The install is expected to write a row in the store table as well as in the template
        // table, and the delete must remove both.
        XporterStoreTemplateAOService storeRows = HOST.host().getComponent(XporterStoreTemplateAOService.class);
        assertEquals("Excel", storeRows.getByFileId("store-2-issue-list.xlsx").getTypeTemplate());
        // With the rows of the first install in place, a second install of the same entry is
        // refused with 409 rather than replacing them.
        HOST.rest("PUT", "/store/template/install", listTemplate, 409);
        assertTrue(HOST.rest("GET", "/store/template/installed", null, 200).contains("\"store-2-issue-list.xlsx\""));

        HOST.rest("DELETE", "/store/template/delete/2", null, 200);
        assertFalse(file.exists());
        assertNull(templates.getByFileUid("store-2-issue-list.xlsx"));
        assertNull(storeRows.getByFileId("store-2-issue-list.xlsx"));
        assertFalse(HOST.rest("GET", "/store/template/installed", null, 200).contains("store-2"));
        // A second delete of id 2 finds nothing and gets 404 instead of a repeated 200.
        HOST.rest("DELETE", "/store/template/delete/2", null, 404);
        // Deleting a store template must leave templates of other origins in place, here a
        // preinstalled one.
        assertNotNull(templates.getByFileUid("Template-preinstalled-1"));
    }
}
