package com.soldara.jiraxporter.rest.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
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

    @ClassRule
    public static final HostRule HOST = new HostRule();

    /** The status and body of a request as admin. */
    static String[] call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(HOST.host().getBaseUrl() + "/rest/jiraxporter/1.0/store/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        return new String[] {String.valueOf(status), IOUtils.toString(status < 400 ? c.getInputStream() : c.getErrorStream(), StandardCharsets.UTF_8)};
    }

    @Test
    public void browseInstallListAndDelete() throws Exception {
        JsonArray catalogue = JsonParser.parseString(call("GET", "template?type=Excel", null)[1]).getAsJsonArray();
        assertEquals(1, catalogue.size());
        String listTemplate = catalogue.get(0).toString();
        assertTrue(listTemplate, listTemplate.contains("\"name\":\"Issue List\""));
        assertEquals("[\"Word\",\"Excel\"]", call("GET", "template/types", null)[1]);

        assertEquals("200", call("PUT", "template/install", listTemplate)[0]);
        File file = new File(XporterTemplatesService.buildTemplatesPath(), "store-2-issue-list.xlsx");
        assertTrue(file.length() > 0);
        XporterTemplateAOService templates = HOST.host().getComponent(XporterTemplateAOService.class);
        assertEquals("Issue List", templates.getByFileUid("store-2-issue-list.xlsx").getName());
        XporterStoreTemplateAOService storeRows = HOST.host().getComponent(XporterStoreTemplateAOService.class);
        assertEquals("Excel", storeRows.getByFileId("store-2-issue-list.xlsx").getTypeTemplate());
        assertEquals("409", call("PUT", "template/install", listTemplate)[0]);
        assertTrue(call("GET", "template/installed", null)[1].contains("\"store-2-issue-list.xlsx\""));

        assertEquals("200", call("DELETE", "template/delete/2", null)[0]);
        assertFalse(file.exists());
        assertNull(templates.getByFileUid("store-2-issue-list.xlsx"));
        assertNull(storeRows.getByFileId("store-2-issue-list.xlsx"));
        assertFalse(call("GET", "template/installed", null)[1].contains("store-2"));
        assertEquals("404", call("DELETE", "template/delete/2", null)[0]);
        assertNotNull(templates.getByFileUid("Template-preinstalled-1"));
    }
}
