/*
 * Guards the scheduled reports admin page. doExecute lets only users with global administer
 * permission through, returning SUCCESS for them and ERROR for others. doDefault returns "default"
 * with no check. The injected XporterScheduledReportAOService is held only so the page can reach
 * it through the getter and setter.
 */
package com.soldara.jiraxporter.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.soldara.jiraxporter.ao.service.XporterScheduledReportAOService;

public class XporterScheduledReportsAdmin extends XporterAdminBaseAction {

	private static final long serialVersionUID = -938068097566402178L;

	private XporterScheduledReportAOService xporterScheduledReportsService;

	/**
	 * The service arrives by constructor injection and may later be replaced through the setter.
	 */
	public XporterScheduledReportsAdmin(XporterScheduledReportAOService xporterScheduledReportsService) {
		super();
		this.xporterScheduledReportsService = xporterScheduledReportsService;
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

	public XporterScheduledReportAOService getXporterScheduledReportsService() {
		return xporterScheduledReportsService;
	}

	public void setXporterScheduledReportsService(XporterScheduledReportAOService xporterScheduledReportsService) {
		this.xporterScheduledReportsService = xporterScheduledReportsService;
	}

	
}
