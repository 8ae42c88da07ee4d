package com.atlassian.crowd.embedded.impl;

import com.atlassian.crowd.embedded.api.Group;

/**
 * Stand-in for Crowd's immutable group: a named group.
 */
public class ImmutableGroup implements Group {

	private final String name;

	public ImmutableGroup(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
