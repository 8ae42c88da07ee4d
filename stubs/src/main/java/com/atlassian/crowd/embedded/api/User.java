package com.atlassian.crowd.embedded.api;

/**
 * Stand-in for Crowd's user.
 */
public interface User {

	String getName();
}
