/*
 * Picks the mapping loader and the custom field processor that match the add-on version reported
 * by XporterIntegrationUtils, creating a new instance on each call.
 */
package com.soldara.jiraxporter.utils;

import com.soldara.jiraxporter.mapping.integration.XrayCustomFieldProcessorV1;
import com.soldara.jiraxporter.mapping.integration.XrayCustomFieldProcessorV2;
import com.soldara.jiraxporter.mapping.integration.XrayCustomFieldProcessorV22;
import com.soldara.jiraxporter.mapping.integration.XrayIssueMappingLoaderV1;
import com.soldara.jiraxporter.mapping.integration.XrayIssueMappingLoaderV2;
import com.soldara.jiraxporter.mapping.integration.XrayIssueMappingLoaderV22;
import com.soldara.jiraxporter.mapping.integration.api.CustomFieldMappingLoader;
import com.soldara.jiraxporter.mapping.integration.api.XporterIssueMappingLoader;

public class XrayIssueMappingLoaderLookup {

	/**
	 * Being static and synchronized, this method shares the class lock with lookupCustomField, so
	 * the two never run at the same time.
	 */
	public static synchronized XporterIssueMappingLoader lookup() {

		XporterIssueMappingLoader xrayIssueMappingLoader = null;
		// The version ranges do not overlap, so the order of checks affects only how many plugin
		// lookups run. Each check reads the version again.
		if (XporterIntegrationUtils.isXrayPluginVersion1()) {
			xrayIssueMappingLoader = new XrayIssueMappingLoaderV1();
		} else if (XporterIntegrationUtils.isXrayPluginVersion2()) {
			xrayIssueMappingLoader = new XrayIssueMappingLoaderV2();
		} else if (XporterIntegrationUtils.isXrayPluginVersion22()) {
			xrayIssueMappingLoader = new XrayIssueMappingLoaderV22();
		}
		// Returns null when no range matches, for example a version below 1.11.0 or no add-on
		// installed.
		return xrayIssueMappingLoader;
	}

	public static synchronized CustomFieldMappingLoader lookupCustomField() {

		CustomFieldMappingLoader xrayCustomField = null;
		if (XporterIntegrationUtils.isXrayPluginVersion1()) {
			xrayCustomField = new XrayCustomFieldProcessorV1();
		} else if (XporterIntegrationUtils.isXrayPluginVersion2()) {
			xrayCustomField = new XrayCustomFieldProcessorV2();
		} else if (XporterIntegrationUtils.isXrayPluginVersion22()) {
			xrayCustomField = new XrayCustomFieldProcessorV22();
		}
		return xrayCustomField;
	}

}
