/*
 * Backs the templates admin page. After the global administer permission check, doExecute returns
 * SUCCESS, and doDefault returns "default" without checking. getStatus reports license validity as
 * localized text, or the license manager's error detail when the key is invalid. The constructor
 * stores the I18nResolver and the injected template service. It then resolves the Jira home path
 * once into a static field shared by all instances.
 */
package com.soldara.jiraxporter.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.utils.LicenseManager;

import org.apache.log4j.Logger;

/**
 * XporterTemplatesAdmin
 * 
 *
 */
public class XporterTemplatesAdmin extends XporterAdminBaseAction {
	public static final String XPORTER_SAMPLES_DIR = "samples/";
	private static final String SUBMIT_INSTALL_SAMPLES = "installSamplesSubmit";
	/**
	 * Static, so the home path found by the first instance is reused by every later instance for
	 * the life of the class.
	 */
	private static String jiraHome = null;

	private static final long serialVersionUID = -784957248782037970L;

	private static final Logger LOGGER = Logger.getLogger(XporterTemplatesAdmin.class);

	private static final String[] SAMPLE_FILES = { "ScrumCards.docx",
			"ServiceRequest.docx",
			"Sample.docx", "SampleBulkExport.docx", "SampleWikiFilters.docx", "SampleIterations.docx" };

	private String actionMessage = null;
	private String typeMessage = SUCCESS;
	private XporterTemplateAOService xporterTemplateService;
	private I18nResolver i18n;

	public XporterTemplatesAdmin(XporterTemplateAOService xporterTemplateService) {
		super();
		this.i18n = StaticAccessor.getI18n();
		this.xporterTemplateService = xporterTemplateService;
		this.initializeBulkExportOptions();
	}

	public void initializeBulkExportOptions() {
		// Only the first construction queries the JiraHome component; later ones keep the cached
		// path.
		if (jiraHome == null) {
			jiraHome = ((JiraHome) ComponentAccessor.getComponentOfType(JiraHome.class)).getHomePath();
		}
	}

		
	protected String doExecute() throws Exception {
		if (!ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER,
				getLoggedInUser())) {
			return ERROR;
		}

		return SUCCESS;
	}


	public String doDefault() {
		return "default";
	}

	public String getStatus() {
		// Unlike the license page, this status does not separate expired commercial licenses from
		// valid ones.
		if (LicenseManager.getInstance().isLicenseKeyValid()) {
				return i18n.getText("jiraxporter.common.message.valid");
		} else {
			return LicenseManager.getInstance().getLicenseErrorDetail(null);
		}
	}

	public XporterTemplateAOService getXporterTemplateService() {
		return xporterTemplateService;
	}

	public void setXporterTemplateService(XporterTemplateAOService xporterTemplateService) {
		this.xporterTemplateService = xporterTemplateService;
	}
	
}
