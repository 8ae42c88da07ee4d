package com.atlassian.sal.api.user;

/** Stand-in for SAL's UserProfile: the user a SAL UserManager hands out. */
public interface UserProfile {

    String getUsername();
}
