package com.atlassian.crowd.embedded.impl;

import com.atlassian.crowd.embedded.api.User;

/**
 * Stand-in for Crowd's immutable user (the stand-in's users are DelegatingApplicationUser).
 */
public class ImmutableUser implements User {

	private String name;

	@Override
	public String getName() {
		// Nothing sets name, so this stub always gives null; Crowd's ImmutableUser returns the
		// name it was built with.
		return name;
	}
}
