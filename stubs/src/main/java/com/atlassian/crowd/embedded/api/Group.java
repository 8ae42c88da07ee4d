package com.atlassian.crowd.embedded.api;

/**
 * Stand-in for Crowd's group.
 */
public interface Group {

	String getName();
}
