package com.soldara.jiraxporter.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.rest.services.XporterTemplatesService;

import standin.JiraStandIn;

/**
 * The plug-in's first start installs the four preinstalled templates; a restart on the same jira.home adds none.
 */
public class XporterPluginListenerTest {

    static List<String> templates(JiraStandIn host) {
        return host.getComponent(XporterTemplateAOService.class).getAll().stream()
                .map(t -> t.getName() + "/" + t.getFileId()).sorted().collect(Collectors.toList());
    }

    @Test
    public void preinstalledTemplatesOnceAcrossRestarts() throws Exception {
        File home = Files.createTempDirectory("jira-home").toFile();
        List<String> expected = List.of("Issue Details Excel/Template-preinstalled-1", "Issue List Excel/Template-preinstalled-2",
                "Issue QR Code/Template-preinstalled-3", "Sample Bulk Export With TOC/Template-preinstalled-4");
        JiraStandIn host;
        try (ServerSocket socket = new ServerSocket(0)) {
            host = new JiraStandIn(home, socket.getLocalPort());
        }
        host.start();
        try {
            assertEquals(expected, templates(host));
            for (XporterTemplate template : host.getComponent(XporterTemplateAOService.class).getAll()) {
                assertTrue(template.getName(), new File(XporterTemplatesService.buildTemplatesPath(), template.getFileId()).length() > 0);
                assertTrue(template.getName(), template.getUsedMappings().contains("Key"));
            }
        } finally {
            host.stop();
        }
        JiraStandIn again = new JiraStandIn(home, host.getPort());
        again.start();
        try {
            assertEquals(expected, templates(again));
        } finally {
            again.stop();
        }
    }
}
