package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

/**
 * Stand-in for Jira's user manager.
 */
public interface UserManager {

	ApplicationUser getUser(String userName);

	ApplicationUser getUserByName(String userName);

	ApplicationUser getUserByKey(String key);

	ApplicationUser getUserByKeyEvenWhenUnknown(String key);
}
