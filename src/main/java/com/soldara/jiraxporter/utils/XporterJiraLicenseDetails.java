/*
 * A Runnable that can also send Jira server data when called directly.
 */
package com.soldara.jiraxporter.utils;

public interface XporterJiraLicenseDetails extends Runnable{

	 void sendJiraServerData();
}
