package com.atlassian.jira.web.action;

/** Stand-in for Jira's IssueActionSupport: the base of actions that work on issues. */
public class IssueActionSupport extends JiraWebActionSupport {
}
