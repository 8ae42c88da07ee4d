package com.atlassian.jira.license;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.fugue.Option;

/**
 * Stand-in for Jira's licence manager (the stand-in holds no Jira licence).
 */
public interface JiraLicenseManager {

	String getServerId();

	Option<LicenseDetails> getLicense(ApplicationKey key);
}
