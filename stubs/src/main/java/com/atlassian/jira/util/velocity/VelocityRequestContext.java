package com.atlassian.jira.util.velocity;

/**
 * Stand-in for Jira's request context of Velocity views.
 */
public interface VelocityRequestContext {

	String getCanonicalBaseUrl();
}
