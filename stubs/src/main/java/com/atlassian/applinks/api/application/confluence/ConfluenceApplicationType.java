package com.atlassian.applinks.api.application.confluence;

import com.atlassian.applinks.api.ApplicationType;

/** Stand-in for applinks' ConfluenceApplicationType: links to Confluence. */
public interface ConfluenceApplicationType extends ApplicationType {
}
