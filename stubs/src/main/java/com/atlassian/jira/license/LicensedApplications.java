package com.atlassian.jira.license;

import com.atlassian.application.api.ApplicationKey;
import java.util.Set;

/**
 * Stand-in for Jira's licensed applications.
 */
public interface LicensedApplications {

	Set<ApplicationKey> getKeys();

	int getUserLimit(ApplicationKey key);
}
