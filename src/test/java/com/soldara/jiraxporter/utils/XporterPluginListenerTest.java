/*
 * Lists the template rows as name/file-id pairs after the first start and again after a restart on
 * the same home, expecting the same four preinstalled templates each time. Each of them must have
 * a non-empty file in the templates folder and used mappings that include Key.
 */
package com.soldara.jiraxporter.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.ClassRule;
import org.junit.Test;

import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.rest.services.XporterTemplatesService;

import standin.HostRule;

/**
 * The plug-in's first start installs the four preinstalled templates; a restart on the same jira.home adds none.
 */
public class XporterPluginListenerTest {

    @ClassRule
    public static final HostRule HOST = new HostRule();

    /**
     * Sorting makes the comparison independent of the order in which the rows come back.
     */
    static List<String> templates() {
        return HOST.host().getComponent(XporterTemplateAOService.class).getAll().stream()
                .map(t -> t.getName() + "/" + t.getFileId()).sorted().collect(Collectors.toList());
    }

    @Test
    public void preinstalledTemplatesOnceAcrossRestarts() throws Exception {
        List<String> expected = List.of("Issue Details Excel/Template-preinstalled-1", "Issue List Excel/Template-preinstalled-2",
                "Issue QR Code/Template-preinstalled-3", "Sample Bulk Export With TOC/Template-preinstalled-4");
        assertEquals(expected, templates());
        for (XporterTemplate template : HOST.host().getComponent(XporterTemplateAOService.class).getAll()) {
            // A row whose file was not written, or was written empty, fails here and is named in
            // the message.
            assertTrue(template.getName(), new File(XporterTemplatesService.buildTemplatesPath(), template.getFileId()).length() > 0);
            assertTrue(template.getName(), template.getUsedMappings().contains("Key"));
        }
        // Restarting keeps the same jira.home, so the templates would be duplicated if the install
        // ran again.
        HOST.restart();
        assertEquals(expected, templates());
    }
}
