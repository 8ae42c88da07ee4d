package com.atlassian.jira.config;

/**
 * Stand-in for Jira's dark feature manager.
 */
public interface FeatureManager {

	boolean isEnabled(String featureKey);
}
