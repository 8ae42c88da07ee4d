package com.atlassian.crowd.model.user;

/**
 * Stand-in for Crowd's model user.
 */
public interface User extends com.atlassian.crowd.embedded.api.User {
}
