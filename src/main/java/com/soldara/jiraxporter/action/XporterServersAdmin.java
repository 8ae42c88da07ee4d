/*
 * Guards the servers admin page. Users with global administer permission get SUCCESS from
 * doExecute, while doDefault returns "default" without checking. The injected
 * XporterServerAOService is exposed to the page through a getter and setter.
 */
package com.soldara.jiraxporter.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.soldara.jiraxporter.ao.service.XporterServerAOService;

public class XporterServersAdmin extends XporterAdminBaseAction {

	private static final long serialVersionUID = -938068097566402178L;

	private XporterServerAOService xporterServerService;

	public XporterServersAdmin(XporterServerAOService xporterServerService) {
		super();
		this.xporterServerService = xporterServerService;
	}

	/**
	 * The permission check runs on every execution; the ERROR result name comes from the base
	 * action.
	 */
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

	public XporterServerAOService getXporterServerService() {
		return xporterServerService;
	}

	public void setXporterServerService(XporterServerAOService xporterServerService) {
		this.xporterServerService = xporterServerService;
	}

}
