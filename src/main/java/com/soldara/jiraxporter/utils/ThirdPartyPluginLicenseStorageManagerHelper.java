package com.soldara.jiraxporter.utils;

import com.atlassian.upm.api.license.PluginLicenseManager;

/**
 * Helper class that instantiates the Jira Xporter license manager
 *
 */
public class ThirdPartyPluginLicenseStorageManagerHelper {

	/**
	 * Instantiates the license manager with the given plugin license manager
	 *
	 */
	public ThirdPartyPluginLicenseStorageManagerHelper(final PluginLicenseManager licenseManager) {
		// instantiated only for its side effects; the instance is not kept
		new LicenseManager(licenseManager);
	}
}
