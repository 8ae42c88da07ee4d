/*
 * Declares an admin action with no behaviour of its own; all request handling comes from
 * XporterAdminBaseAction.
 */
package com.soldara.jiraxporter.action;

import org.apache.log4j.Logger;

public class XporterPermissionsAdmin extends XporterAdminBaseAction {

	private static final long serialVersionUID = -784957248782037970L;

	private static final Logger LOGGER = Logger.getLogger(XporterPermissionsAdmin.class);

}
