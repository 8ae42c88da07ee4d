package com.atlassian.jira.plugin.issueview;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.searchrequestview.RequestHeaders;

/** Stand-in for Jira's IssueView: a module that shows one issue in its own format (/si/&lt;module&gt;/&lt;KEY&gt;). */
public interface IssueView {

    void init(IssueViewModuleDescriptor descriptor);

    String getContent(Issue issue, IssueViewRequestParams params);

    void writeHeaders(Issue issue, RequestHeaders headers, IssueViewRequestParams params);
}
