package com.atlassian.jira;

import com.atlassian.jira.component.ComponentAccessor;

/**
 * Stand-in for Jira's ComponentManager: looks components up in the ComponentAccessor registry.
 */
public class ComponentManager {

	public static <T> T getComponentInstanceOfType(Class<T> type) {
		return ComponentAccessor.getComponent(type);
	}
}
