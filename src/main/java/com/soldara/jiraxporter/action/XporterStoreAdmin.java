/*
 * doExecute always returns SUCCESS, which this class declares itself as "success", hiding any
 * inherited constant of that name.
 */
package com.soldara.jiraxporter.action;

import org.apache.log4j.Logger;

public class XporterStoreAdmin extends XporterAdminBaseAction {
	public static final String SUCCESS = "success";

	private static final long serialVersionUID = 5038598428899847344L;

	private static final Logger LOGGER = Logger.getLogger(XporterStoreAdmin.class);

	
	protected String doExecute() throws Exception {
		return SUCCESS;
	}
}
