package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

/**
 * Stand-in for Jira's group manager.
 */
public interface GroupManager {

	Collection<Group> getAllGroups();

	Collection<String> getGroupNamesForUser(ApplicationUser user);

	Collection<String> getGroupNamesForUser(String userName);

	Collection<ApplicationUser> getUsersInGroup(String groupName);
}
