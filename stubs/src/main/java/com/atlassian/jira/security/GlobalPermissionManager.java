package com.atlassian.jira.security;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Stand-in for Jira's global permission manager.
 */
public interface GlobalPermissionManager {

	boolean hasPermission(GlobalPermissionKey key, ApplicationUser user);
}
