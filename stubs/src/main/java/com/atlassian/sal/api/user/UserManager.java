package com.atlassian.sal.api.user;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for SAL's UserManager: the remote user is the user logged in to the Jira stand-in on this thread. */
public class UserManager {

    /** The logged-in user's profile, or null when nobody is logged in. */
    public UserProfile getRemoteUser() {
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        return user == null ? null : user::getUsername;
    }

    public String getRemoteUsername() {
        UserProfile profile = getRemoteUser();
        return profile == null ? null : profile.getUsername();
    }
}
