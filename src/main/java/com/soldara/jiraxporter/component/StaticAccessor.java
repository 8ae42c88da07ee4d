/*
 * Gives static code access to plugin services. The private constructor copies its twelve arguments
 * into static fields, and the getters return them unchanged. Until that constructor has run, each
 * service getter returns null, so callers such as ObjectsUpgradeManager depend on it having been
 * built first. Any later construction overwrites every field for all callers. It also offers a
 * base URL read once at class load, two document-type codes, a license-type list and a
 * URI-component encoder.
 */
package com.soldara.jiraxporter.component;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.soldara.jiraxporter.ao.service.XporterSchemeAOService;
import com.soldara.jiraxporter.ao.service.XporterSecurityAOService;
import com.soldara.jiraxporter.ao.service.XporterServerAOService;
import com.soldara.jiraxporter.ao.service.XporterSettingsAOService;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.commons.document.builder.api.format.DocumentFormatManager;
import com.soldara.jiraxporter.integration.JiraAgileIntegrationService;
import com.soldara.jiraxporter.integration.XrayIntegrationService;
import com.soldara.jiraxporter.utils.DocumentBuildLookup;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class StaticAccessor {

	private static XporterSettingsAOService xporterSettingsAOService;
	private static XporterTemplateAOService xporterTemplateAOService;
	private static XporterSchemeAOService xporterSchemeAOService;
	private static XporterServerAOService xporterServerAOService;
	private static I18nResolver i18n;
	private static XrayIntegrationService xrayIntegrationService;
	private static JiraAgileIntegrationService jiraAgileIntegrationService;
	private static XporterSecurityAOService xporterSecurityAOService;
	private static DocumentFormatManager documentFormatManager;
	private static DocumentBuildLookup documentBuildLookup;
	private static ScheduledReportsManager scheduledReportsManager;
	private static ApplicationLinkService applicationLinkService;

	/**
	 * Read once when the class is initialized, through ComponentAccessor. A base URL changed later
	 * in the application properties is not picked up.
	 */
	private static final String JIRA_BASE_URL = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
	private static final int DOCUMENT_TYPE_COVER = 0;
	private static final int DOCUMENT_TYPE_ISSUES = 1;

	/**
	 * Private, and the only code that assigns the service fields.
	 */
	private StaticAccessor(XporterSettingsAOService xporterSettingsAOService,
			XporterTemplateAOService xporterTemplateAOService,
			XporterSchemeAOService xporterSchemeAOService,
			I18nResolver i18n,
			XrayIntegrationService xayIntegrationService,
			XporterServerAOService xporterServerAoService,
			JiraAgileIntegrationService jiraAgileService,
			DocumentFormatManager documentFormatManager,
			XporterSecurityAOService xporterSecurityAOService,
			DocumentBuildLookup documentBuildLookup,
			ScheduledReportsManager scheduledReportsManager,
			ApplicationLinkService applicationLinkService) {
		StaticAccessor.xporterSettingsAOService = xporterSettingsAOService;
		StaticAccessor.xporterTemplateAOService = xporterTemplateAOService;
		StaticAccessor.xporterSchemeAOService = xporterSchemeAOService;
		StaticAccessor.i18n = i18n;
		StaticAccessor.xrayIntegrationService = xayIntegrationService;
		StaticAccessor.jiraAgileIntegrationService = jiraAgileService;
		StaticAccessor.documentFormatManager = documentFormatManager;
		StaticAccessor.xporterSecurityAOService = xporterSecurityAOService;
		StaticAccessor.documentBuildLookup = documentBuildLookup;
		StaticAccessor.xporterServerAOService = xporterServerAoService;
		StaticAccessor.scheduledReportsManager = scheduledReportsManager;
		StaticAccessor.applicationLinkService = applicationLinkService;
	}

	public static XporterSettingsAOService getXporterSettingsAOService() {
		return xporterSettingsAOService;
	}

	public static XporterTemplateAOService getXporterTemplateAOService() {
		return xporterTemplateAOService;
	}

	public static XporterSchemeAOService getXporterSchemeAOService() {
		return xporterSchemeAOService;
	}

	public static XporterServerAOService getXporterServerAOService() {
		return xporterServerAOService;
	}

	public static XporterSecurityAOService getXporterSecurityAOService() {
		return xporterSecurityAOService;
	}

	public static I18nResolver getI18n() {
		return i18n;
	}

	public static XrayIntegrationService getXrayIntegrationService() {
		return xrayIntegrationService;
	}

	public static JiraAgileIntegrationService getJiraAgileIntegrationService() {
		return jiraAgileIntegrationService;
	}

	public static DocumentFormatManager getDocumentFormatManager() {
		return documentFormatManager;
	}

	public static int getDocumentTypeCover() {
		return DOCUMENT_TYPE_COVER;
	}

	public static int getDocumentTypeIssues() {
		return DOCUMENT_TYPE_ISSUES;
	}

	public static String getJiraBaseUrl() {
		return JIRA_BASE_URL;
	}

	/**
	 * Appends every LicenseType name followed by a space, so the result ends with a space; two
	 * values A and B give "A B ".
	 */
	public static String getMarketLicensesTypes() {
		String typesOfLicenses = "";
		for(LicenseType licence : LicenseType.values())
			typesOfLicenses += licence.name() + " ";
		return typesOfLicenses;
	}

	public static String encodeURIComponent(String s) {
		String result = null;

		try {
			// URLEncoder does form encoding, so the chain rewrites its output toward JavaScript's
			// encodeURIComponent: '+' becomes %20, and the escapes for ! ' ( ) ~ are turned back
			// into the plain characters. Example: "a b(1)" encodes to "a+b%281%29" and comes out
			// as "a%20b(1)".
			result = URLEncoder.encode(s, "UTF-8")
					.replaceAll("\\+", "%20")
					.replaceAll("\\%21", "!")
					.replaceAll("\\%27", "'")
					.replaceAll("\\%28", "(")
					.replaceAll("\\%29", ")")
					.replaceAll("\\%7E", "~");
		} 
		catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this fallback, which returns
			// the input unencoded, is not expected to run.
			result = s;
		}
		return result;
	}

	public static DocumentBuildLookup getDocumentBuildLookup() {
		return documentBuildLookup;
	}

	public static ScheduledReportsManager getScheduledReportsManager() {
		return scheduledReportsManager;
	}

	public static ApplicationLinkService getApplicationLinkService() {
		return applicationLinkService;
	}

}
