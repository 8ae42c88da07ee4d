package com.atlassian.jira.user;

/**
 * Stand-in for Jira's user implementation: a user of the data file (the key is the user name).
 */
public class DelegatingApplicationUser implements ApplicationUser {

	private String name;
	private String displayName;
	private String emailAddress;

	/** A user the data file does not know, named by its key. */
	public DelegatingApplicationUser(String key) {
		this.name = key;
		this.displayName = key;
	}

	@Override
	public String getKey() {
		// The key equals the name here, whereas in Jira they differ after a rename.
		return name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getUsername() {
		return name;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String getEmailAddress() {
		return emailAddress;
	}

	@Override
	public String toString() {
		return name;
	}
}
