package com.atlassian.jira.plugin.workflow;

/** Stand-in for Jira's WorkflowPluginFunctionFactory: the factory of a workflow post-function module. */
public interface WorkflowPluginFunctionFactory extends WorkflowPluginFactory {
}
