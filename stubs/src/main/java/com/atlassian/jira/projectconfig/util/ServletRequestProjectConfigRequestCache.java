package com.atlassian.jira.projectconfig.util;

/**
 * Stand-in for the project-config request cache; only its class name is used (as an attribute prefix).
 */
public class ServletRequestProjectConfigRequestCache {
}
