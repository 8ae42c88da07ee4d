package com.atlassian.applinks.api.auth;

/** Stand-in for applinks' AuthenticationProvider: how requests over a link authenticate. */
public interface AuthenticationProvider {
}
