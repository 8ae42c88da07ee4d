package com.atlassian.jira.license;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.fugue.Option;

/**
 * Stand-in for Jira's licence manager (Jira's own licence, from the data file).
 */
public interface JiraLicenseManager {

	String getServerId();

	Option<LicenseDetails> getLicense(ApplicationKey key);
}
