package com.atlassian.jira.license;

/**
 * Stand-in for Jira's licence details.
 */
public interface LicenseDetails {

	LicensedApplications getLicensedApplications();

	String getDescription();

	String getOrganisation();

	String getSupportEntitlementNumber();

	boolean isEvaluation();
}
