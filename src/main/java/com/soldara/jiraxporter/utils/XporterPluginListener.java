/*
 * Registers with Jira's event publisher once Spring finishes wiring the bean, and unregisters on
 * destroy. When the enabled plugin is this one, it runs the post-install step on the event thread.
 * It then starts a thread whose run method, unless a feature flag is on, collects server and
 * licence details into a JiraServerBean, serialises it with Gson and posts it as JSON to the store
 * URL. Licence data comes from two sources: the plugin's own licence through the static
 * PluginLicenseManager, and the Jira licence returned by XporterUtils. Failures while collecting
 * or sending are swallowed without logging, so the caller never sees an error.
 */
package com.soldara.jiraxporter.utils;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fugue.Option;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.gson.Gson;
import com.soldara.jiraxporter.base.config.XporterPostInstallEvent;
import com.soldara.xporter.store.services.rest.entities.JiraServerBean;

import java.util.Date;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.joda.time.DateTime;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class XporterPluginListener implements DisposableBean, InitializingBean, XporterJiraLicenseDetails {

	/**
	 * This field is static, so each construction overwrites the value seen by every instance and
	 * by sendJiraServerData.
	 */
	private static PluginLicenseManager atlassianLicenseManager;
	private JiraLicenseManager jiraLicense;
	private ApplicationProperties applicationProperties;
	private FeatureManager featureManager;

	public XporterPluginListener(ApplicationProperties applicationProperties, JiraLicenseManager jiraLicense,
								 EventPublisher eventPublisher, PluginLicenseManager licenseManager, FeatureManager featureManager) {
		this.applicationProperties = applicationProperties;
		this.jiraLicense = jiraLicense;
		this.eventPublisher = eventPublisher;
		XporterPluginListener.atlassianLicenseManager = licenseManager;
		this.featureManager = featureManager;
	}

	/**
	 * Plugin event listener onPluginEnabled
	 * @param event
	 * @throws CreateException
	 */
	@PluginEventListener
	public void onPluginEnabled(final PluginEnabledEvent event) throws CreateException {
		// Enable events for other plugins pass through without effect.
		if(event.getPlugin().getKey().equals(XporterConstants.PLUGIN_ID)){
			XporterPostInstallEvent eventTemplates = new XporterPostInstallEvent();
			eventTemplates.execute();
			// The upload runs on its own thread, so the enable event returns without waiting for
			// the network call.
			new Thread(this).start();
		}
	}

	/**
	 * Declared below its use, but this null initialiser runs before the constructor body, so the
	 * publisher assigned in the constructor is kept.
	 */
	private EventPublisher eventPublisher = null;


	@Override
	public void afterPropertiesSet() throws Exception {
		// Registration lets onPluginEnabled receive events. It relies on the constructor having
		// already set eventPublisher.
		eventPublisher.register(this);
	}

	@Override
	public void destroy() throws Exception {
		eventPublisher.unregister(this);
	}

	@Override
	public void sendJiraServerData() {

		try {
			JiraServerBean jiraServer = new JiraServerBean();
			String jiraServerId = jiraLicense.getServerId();
			jiraServer.setServerId(jiraServerId);
			String baseUrl = applicationProperties.getString("jira.baseurl");
			jiraServer.setBaseUrl(baseUrl);
			Date dateFrom = null;
			Date dateTo = null;
			Boolean licenseDefined = false;
			String licenseType = "";

			// Any exception in this block is swallowed, so whatever was read before the failure,
			// licenseDefined included, is still used below.
			try {

				if (atlassianLicenseManager != null && atlassianLicenseManager.getLicense().isDefined()) {

					licenseDefined = true;
					// The licence expiry date is preferred. The maintenance expiry date is used
					// only when no expiry date is defined, and dateTo stays null when neither is.
					if (((PluginLicense) atlassianLicenseManager.getLicense().get()).getExpiryDate().isDefined()) {
						dateTo = ((DateTime) ((PluginLicense) atlassianLicenseManager.getLicense().get()).getExpiryDate().get()).toDate();
					} else if (((PluginLicense) atlassianLicenseManager.getLicense().get()).getMaintenanceExpiryDate().isDefined()) {
						dateTo = ((DateTime) ((PluginLicense) atlassianLicenseManager.getLicense().get()).getMaintenanceExpiryDate().get()).toDate();
					}

					if (atlassianLicenseManager != null && atlassianLicenseManager.getLicense().isDefined()) {
						dateFrom = ((PluginLicense) atlassianLicenseManager.getLicense().get()).getCreationDate().toDate();

					}
				}
			} catch (Exception exc) {

			}

			jiraServer.setLicenseFrom(dateFrom);
			jiraServer.setLicenseTo(dateTo);

			String addonSen = "N/A";
			// With no plugin licence, the type and entitlement fields keep their defaults. A null
			// description or entitlement number becomes "N/A".
			if (licenseDefined) {

				licenseType = ((PluginLicense) atlassianLicenseManager.getLicense().get()).getDescription() == null ?
						"N/A" : ((PluginLicense) atlassianLicenseManager.getLicense().get()).getDescription();

				addonSen = ((PluginLicense) atlassianLicenseManager.getLicense().get()).getSupportEntitlementNumber().get() == null ?
						"N/A" : (String) ((PluginLicense) atlassianLicenseManager.getLicense().get()).getSupportEntitlementNumber().get();

			}
			jiraServer.setXporterLicenseType(licenseType);
			jiraServer.setAddonSen(addonSen);
			//Jira license Details
			String jiraLicenseDescription = "N/A";
			String maxUsers = "0";
			String sen = "N/A";
			String organization = "N/A";
			// The entry pairs a Jira licence option with an application key, and the user limit is
			// read for that key.
			Map.Entry<Option<LicenseDetails>, ApplicationKey> consideredAtlassianLicense = XporterUtils.getAtlassianInstanceMaxUsersLicense();

			jiraLicenseDescription = ((LicenseDetails) consideredAtlassianLicense.getKey().get()).getDescription();
			maxUsers = String.valueOf(((LicenseDetails) consideredAtlassianLicense.getKey().get()).getLicensedApplications().getUserLimit(consideredAtlassianLicense.getValue()));
			sen = ((LicenseDetails) consideredAtlassianLicense.getKey().get()).getSupportEntitlementNumber();
			organization = ((LicenseDetails) consideredAtlassianLicense.getKey().get()).getOrganisation();

			jiraServer.setJiraLicenseType(jiraLicenseDescription);
			jiraServer.setUserLimit(maxUsers);
			jiraServer.setSen(sen);
			jiraServer.setOrganization(organization);
			jiraServer.setProductID(XporterConstants.PLUGIN_ID);

			Gson gson = new Gson();
			String json = gson.toJson(jiraServer);


			//upload the Jira server information to the store
			SystemDefaultHttpClient client = new SystemDefaultHttpClient();
			HttpPost postRequest = new HttpPost(XporterConstants.STORE_BASE_URL + "/template/jiraServer");
			StringEntity input = new StringEntity(json.toString());
			input.setContentType("application/json");
			postRequest.setEntity(input);

			// The response is neither read nor checked, so a rejected upload looks the same as a
			// successful one.
			client.execute(postRequest);
			client.close();

		} catch (Exception e) {
		}
	}

	@Override
	public void run() {

		// Turning the feature flag on suppresses the upload entirely, while the post-install step
		// in onPluginEnabled still runs.
		if (!featureManager.isEnabled("com.soldara.xporter.disable-data-functions")) {

			sendJiraServerData();

		}
	}
}
