package com.soldara.jiraxporter.utils;

import static org.junit.Assert.assertFalse;

import org.junit.ClassRule;
import org.junit.Test;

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
        assertFalse(licenseManager.installLicense("not-a-licence"));
        assertFalse(licenseManager.isLicenseKeyValid());
    }
}
