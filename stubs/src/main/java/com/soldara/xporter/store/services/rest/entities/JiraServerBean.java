package com.soldara.xporter.store.services.rest.entities;

import java.util.Date;

/** Stand-in for the template store's JiraServerBean: the Jira server facts sent to the store as JSON. */
public class JiraServerBean {

	private String serverId;
	private String baseUrl;
	private Date licenseFrom;
	private Date licenseTo;
	private String xporterLicenseType;
	private String addonSen;
	private String jiraLicenseType;
	private String userLimit;
	private String sen;
	private String organization;
	private String productID;

	public void setServerId(String serverId) { this.serverId = serverId; }

	public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }

	public void setLicenseFrom(Date licenseFrom) { this.licenseFrom = licenseFrom; }

	public void setLicenseTo(Date licenseTo) { this.licenseTo = licenseTo; }

	public void setXporterLicenseType(String xporterLicenseType) { this.xporterLicenseType = xporterLicenseType; }

	public void setAddonSen(String addonSen) { this.addonSen = addonSen; }

	public void setJiraLicenseType(String jiraLicenseType) { this.jiraLicenseType = jiraLicenseType; }

	public void setUserLimit(String userLimit) { this.userLimit = userLimit; }

	public void setSen(String sen) { this.sen = sen; }

	public void setOrganization(String organization) { this.organization = organization; }

	public void setProductID(String productID) { this.productID = productID; }
}
