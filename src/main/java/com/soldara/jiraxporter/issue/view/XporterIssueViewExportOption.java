/*
 * Implements the Jira issue view interface with empty bodies: init and writeHeaders leave the
 * descriptor and the response headers untouched, and getContent returns null for every issue and
 * request.
 */
package com.soldara.jiraxporter.issue.view;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issueview.IssueView;
import com.atlassian.jira.plugin.issueview.IssueViewModuleDescriptor;
import com.atlassian.jira.plugin.issueview.IssueViewRequestParams;
import com.atlassian.jira.plugin.searchrequestview.RequestHeaders;

public class XporterIssueViewExportOption implements IssueView
{
    @Override
    public void init(final IssueViewModuleDescriptor descriptor)
    {
    }

    @Override
    public void writeHeaders(final Issue issue, final RequestHeaders requestHeaders, final IssueViewRequestParams requestParams)
    {
    }

    @Override
    public String getContent(final Issue issue, final IssueViewRequestParams requestParams)
    {
        return null;
    }
}
