package com.atlassian.jira.web.bean;

import java.util.List;

import com.atlassian.jira.issue.Issue;

/** Stand-in for Jira's BulkEditBean: the issues of the search the bulk-change wizard started from, and those chosen. */
public class BulkEditBean {

    private final List<Issue> issuesFromSearchRequest;
    private final List<Issue> selectedIssues;

    public BulkEditBean(List<Issue> issuesFromSearchRequest, List<Issue> selectedIssues) {
        this.issuesFromSearchRequest = issuesFromSearchRequest;
        this.selectedIssues = selectedIssues;
    }

    public List<Issue> getIssuesFromSearchRequest() {
        return issuesFromSearchRequest;
    }

    public List<Issue> getSelectedIssues() {
        return selectedIssues;
    }
}
