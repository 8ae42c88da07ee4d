package com.atlassian.jira.util.velocity;

/**
 * Stand-in for Jira's request context factory.
 */
public interface VelocityRequestContextFactory {

	VelocityRequestContext getJiraVelocityRequestContext();
}
