package com.atlassian.jira.plugin.issuelink;

import com.atlassian.jira.issue.link.RemoteIssueLink;

/** Stand-in for Jira's IssueLinkRendererModuleDescriptor: renders remote issue links of the application types it handles. */
public interface IssueLinkRendererModuleDescriptor {

    boolean handlesApplicationType(String applicationType);

    boolean isDefaultHandler();

    String getInitialHtml(RemoteIssueLink remoteIssueLink);

    String getFinalHtml(RemoteIssueLink remoteIssueLink);
}
