package com.atlassian.applinks.api;

/** Stand-in for applinks' ApplicationType: the kind of application a link points at. */
public interface ApplicationType {
}
