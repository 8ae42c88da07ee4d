package com.atlassian.jira.bulkedit.operation;

/** Stand-in for Jira's AbstractBulkOperation: the base of a plug-in's bulk operation. */
public abstract class AbstractBulkOperation implements BulkOperation {
}
