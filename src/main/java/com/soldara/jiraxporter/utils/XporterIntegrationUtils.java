/*
 * Detects which version of two other Jira add-ons is installed. Each check reads the version
 * string through Jira's plugin accessor and compares it with Version bounds. The three
 * isXrayPluginVersion checks split versions into half-open ranges, [1.11.0, 2.0.1), [2.0.1, 2.2.0)
 * and 2.2.0 upward, so at most one of them returns true. Any exception along the lookup chain is
 * logged and yields false.
 */
package com.soldara.jiraxporter.utils;

import com.atlassian.jira.component.ComponentAccessor;

import org.apache.log4j.Logger;

public class XporterIntegrationUtils {

	private static final String XRAY_ADDON_KEY = "com.soldara.plugins.xray";
	private static final Logger logger = Logger.getLogger(XporterIntegrationUtils.class);
	private static final String TEMPO_ADDON_KEY = "is.origo.jira.tempo-plugin";

	public static boolean isXrayPluginVersion1() {
		try {
			String versaoXray = ComponentAccessor.getPluginAccessor().getPlugin(XRAY_ADDON_KEY).getPluginInformation().getVersion();
			if(versaoXray != null) {
				// Take "2.1.5" as an example, with Version ordering by numeric parts. This range
				// check fails, isXrayPluginVersion2 returns true and isXrayPluginVersion22 returns
				// false.
				if(new Version(versaoXray).compareTo(new Version(1,11,0)) >= 0 && new Version(versaoXray).compareTo(new Version(2,0,1)) < 0) {
					return true;
				}
			}
		}
		catch (Exception e){
			logger.error("An error occured during the verification of the xray version 1" + e);
		}
		return false;
	}

	public static boolean isXrayPluginVersion2() {
		try {
			String versaoXray = ComponentAccessor.getPluginAccessor().getPlugin(XRAY_ADDON_KEY).getPluginInformation().getVersion();
			if(versaoXray != null) {
				if(new Version(versaoXray).compareTo(new Version(2,0,1)) >= 0 && new Version(versaoXray).compareTo(new Version(2,2,0)) < 0) {
					return true;
				}
			}
		}
		catch (Exception e){
			logger.error("An error occured during the verification of the xray version 2" + e);
		}
		return false;
	}

	public static boolean isXrayPluginVersion22() {
		try {
			String versaoXray = ComponentAccessor.getPluginAccessor().getPlugin(XRAY_ADDON_KEY).getPluginInformation().getVersion();
			if(versaoXray != null) {
				if(new Version(versaoXray).compareTo(new Version(2,2,0)) >= 0) {
					return true;
				}
			}
		}
		catch (Exception e){
			logger.error("An error occured during the verification of the xray version 2.2" + e);
		}
		return false;
	}

	public static boolean isTempoPluginVersion8() {
		try {
			String tempoVersion = ComponentAccessor.getPluginAccessor().getPlugin(TEMPO_ADDON_KEY).getPluginInformation().getVersion();
			if (tempoVersion != null) {
				 // The lower bound is open-ended, so any version from 8.0.0 upward counts.
				 if (new Version(tempoVersion).compareTo(new Version(8, 0, 0)) >= 0) {
					 return true;
				 }
			}
		} catch (Exception e) {
			logger.error("An error occured during the verification of the tempo plugin version 8" + e);
		}
		return false;
	}

}
