package com.atlassian.core.util;

/**
 * Stand-in for atlassian-core's InvalidDurationException: a duration text that cannot be read.
 */
public class InvalidDurationException extends Exception {

	public InvalidDurationException(String message) {
		super(message);
	}
}
