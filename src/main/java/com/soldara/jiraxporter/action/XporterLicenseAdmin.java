/*
 * Serves the admin page for installing, clearing and inspecting the add-on license. doExecute
 * first requires global administer permission. It then dispatches to handleLicenseAdd or
 * handleLicenseClear, depending on which submit parameter is present. Both handlers only set
 * actionMessage and typeMessage, which the page reads back through getters. Every license detail
 * shown comes from the LicenseManager singleton, queried afresh on each call;
 * PLUGIN_MANAGEMENT_URI is the one value fixed at class load.
 */
package com.soldara.jiraxporter.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.utils.LicenseManager;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * XporterLicenseAdmin
 * 
 *
 */
public class XporterLicenseAdmin extends XporterAdminBaseAction {

	private static final long serialVersionUID = -784957248782037970L;

	private static final Logger LOGGER = Logger.getLogger(XporterLicenseAdmin.class);

	private static final String SUBMIT_ADD_LICENSE = "addLicenseSubmit";
	private static final String SUBMIT_CLEAR_LICENSE = "clearLicense";
	/**
	 * Evaluated once when the class loads, so LicenseManager must be usable by then; being static
	 * final, the value never changes afterwards.
	 */
	private static final String PLUGIN_MANAGEMENT_URI = LicenseManager.getInstance().getPluginManagementUri();
	private static final String ERROR_STRING = "error";
	private static StringEscapeUtils unscape = new StringEscapeUtils();
	private String actionMessage = null;
	/**
	 * Starts as SUCCESS, so a request that triggers neither handler reports success with a null
	 * actionMessage.
	 */
	private String typeMessage = SUCCESS;
	private I18nResolver i18n = StaticAccessor.getI18n();

	public XporterLicenseAdmin() {
		this.initializeBulkExportOptions();
	}

	public void initializeBulkExportOptions() {

	}

	protected String doExecute() throws Exception {
		if (!ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER,
				getLoggedInUser())) {
			// Non-admins get the error result before any parameter is read, so neither handler
			// runs.
			return ERROR_STRING;
		}

		// The two checks are independent: a request carrying both parameters installs and then
		// clears, and the clear outcome overwrites the add messages.
		if (request.getParameter(SUBMIT_ADD_LICENSE) != null) {
			handleLicenseAdd();
		}
		if (request.getParameter(SUBMIT_CLEAR_LICENSE) != null) {
			handleLicenseClear();
		}

		return SUCCESS;
	}

	public void handleLicenseAdd() {
		try {
			String license = request.getParameter("license");
			// Null, empty or whitespace-only input such as " " takes the required-field branch
			// without calling the license manager.
			if (license != null && !"".equals(license.trim())) {
				if (LicenseManager.getInstance().installLicense(license)) {
					if (LicenseManager.getInstance().isInternalLicenseKeyFromAtlassian()) {
						actionMessage = getText("jiraxporter.admin.licensemanagement.message.license.add.atlassian.success");
					} else {
						actionMessage = getText("jiraxporter.admin.licensemanagement.message.license.add.success");
					}
					typeMessage = SUCCESS;
				} else {
					// getText receives the error detail for the submitted key as its argument;
					// String.format then runs over the resulting text with no arguments.
					actionMessage = String
							.format(getText("jiraxporter.admin.licensemanagement.message.license.add.failed.invalid",
									LicenseManager.getInstance().getLicenseErrorDetail(license)));
					typeMessage = ERROR_STRING;
				}
			} else {
				actionMessage = String
						.format(getText("jiraxporter.admin.licensemanagement.message.license.add.failed.required"));
				typeMessage = ERROR_STRING;
			}
		} catch (Exception e) {
			actionMessage = getText("jiraxporter.admin.licensemanagement.message.license.add.failed");
			typeMessage = ERROR_STRING;
		}
	}

	public void handleLicenseClear() {
		try {
			LicenseManager lincenseManagerInstance = LicenseManager.getInstance();

			// With no license type, nothing is removed and both messages keep their initial
			// values.
			if (getLicenseManager().getLicenseType() != null) {
				// A type containing "Atlassian", or one listed in the marketplace types, yields a
				// warning built around the plugin management URI, HTML-escaped before display.
				if (getLicenseManager().getLicenseType().contains("Atlassian")
						|| StaticAccessor.getMarketLicensesTypes().contains(getLicenseManager().getLicenseType())) {
					// marketplace licenses are not removed here
					actionMessage = StringEscapeUtils.escapeHtml(
							getText("jiraxporter.admin.licensemanagement.message.license.remove.warning.marketlicense",
									lincenseManagerInstance.getPluginManagementUri()));
					typeMessage = "warning";
				} else {
					lincenseManagerInstance.removeLicense();
					actionMessage = getText("jiraxporter.admin.licensemanagement.message.license.remove.success");
					typeMessage = SUCCESS;
				}
			}

		} catch (Exception e) {
			// Failures while clearing reuse the add-failure message key.
			actionMessage = getText("jiraxporter.admin.licensemanagement.message.license.add.failed");
			typeMessage = ERROR_STRING;
		}
	}

	public String doDefault() {
		return "default";
	}

	public String getPluginManagementUri() {
		return PLUGIN_MANAGEMENT_URI;
	}

	public String getActionMessage() {
		return actionMessage;
	}

	public String getTypeMessage() {
		return typeMessage;
	}

	public static LicenseManager getLicenseManager() {
		return LicenseManager.getInstance();
	}

	public String getServerId() {
		return getLicenseManager().getInstalledLicenseServerId();
	}

	public String getMaxUsers() {
		return getLicenseManager().getMaxUsers(null);
	}

	public String getLicenseValidFrom() {
		return getLicenseManager().getLicenseValidFrom();
	}

	public String getLicenseValidTo() {
		return getLicenseManager().getLicenseValidTo(null);
	}

	public String getLicenseType() {
		return getLicenseManager().getLicenseType();
	}

	public String getLicenseSEN() {
		return getLicenseManager().getLicenseSEN();
	}

	public String getLicenseOrganisation() {
		return getLicenseManager().getLicenseOrganisation();
	}

	public String getStatus() {
		LicenseManager licenseManager = LicenseManager.getInstance();
		// Valid keys are further split into expired and valid, both reported as localized text; an
		// invalid key returns getLicenseErrorDetail(null) as the status text.
		if (licenseManager.isLicenseKeyValid()) {
			if (licenseManager.isCommercialExpiredLicense(null)) {
				return i18n.getText("jiraxporter.admin.licensemanagement.license.expired");
			} else {
				return i18n.getText("jiraxporter.common.message.valid");
			}
		} else {
			return licenseManager.getLicenseErrorDetail(null);
		}
	}

	public static StringEscapeUtils getUnscape() {
		return unscape;
	}
	
	public boolean getExistsLicense() {
		LicenseManager licenseManager = LicenseManager.getInstance();
		return licenseManager.existsLicense();
	}

}
