/*
 * Checks that, with no licence present, every licence query of the shared LicenseManager answers
 * false, and that installing an unreadable key is rejected and leaves the licence invalid. It also
 * checks that the export service, found the way another plug-in would find it, refuses to export
 * with the invalid-licence message.
 */
package com.soldara.jiraxporter.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.ClassRule;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.XporterExecutionContext;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.component.service.XporterService;
import com.soldara.jiraxporter.component.service.exception.UnableToCreateJiraXporterReport;

import standin.HostRule;

/**
 * With no licence from the marketplace and none installed, the plug-in's licence checks refuse.
 */
public class LicenseManagerTest {

    @ClassRule
    public static final HostRule HOST = new HostRule();

    @Test
    public void refusesWithoutLicence() {
        LicenseManager licenseManager = LicenseManager.getInstance();
        assertFalse(licenseManager.existsLicense());
        assertFalse(licenseManager.isLicenseKeyValid());
        assertFalse(licenseManager.isLicenseKeyValidOrCommercialExpiredLicense());
        // A rejected install must not change the state, so validity is asked again after it.
        assertFalse(licenseManager.installLicense("not-a-licence"));
        assertFalse(licenseManager.isLicenseKeyValid());
    }

    @Test
    public void anotherPluginFindsThePublicServiceWhoseExportTheLicenceRefuses() {
        // Looked up through OSGi rather than the host's own components, so the service must be
        // published for other plug-ins.
        XporterService service = ComponentAccessor.getOSGiComponentInstanceOfType(XporterService.class);
        XporterDocGenParameters parameters = new XporterDocGenParameters("OPS-1", "Issue report", "PDF", false, null, null, null, null, "false", false,
                "OPS-1", null);
        try {
            service.generateReport(parameters, ProcessParameters.create(XporterExecutionContext.SINGLE_ISSUE, new ExportProgressInfo("api")));
            fail();
        } catch (UnableToCreateJiraXporterReport e) {
            // The refusal arrives as UnableToCreateJiraXporterReport, carrying the same message
            // LicenseManager gives out.
            assertEquals(LicenseManager.getInvalidLicense(), e.getMessage());
        }
    }
}
