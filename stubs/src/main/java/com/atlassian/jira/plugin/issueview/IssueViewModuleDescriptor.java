package com.atlassian.jira.plugin.issueview;

/** Stand-in for Jira's IssueViewModuleDescriptor: the descriptor an issue view module is made from. */
public interface IssueViewModuleDescriptor {
}
