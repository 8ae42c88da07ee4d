package com.atlassian.applinks.api.auth;

/** Stand-in for applinks' Anonymous: requests over a link sent without credentials. */
public interface Anonymous extends AuthenticationProvider {
}
