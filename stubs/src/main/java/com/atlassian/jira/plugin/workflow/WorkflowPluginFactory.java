package com.atlassian.jira.plugin.workflow;

import java.util.Map;

import com.opensymphony.workflow.loader.AbstractDescriptor;

/** Stand-in for Jira's WorkflowPluginFactory: the parameters of a workflow module's screens and descriptor. */
public interface WorkflowPluginFactory {

    /** The parameters the module's view named resourceName ("view", "input-parameters" or "edit-parameters") renders with. */
    Map<String, ?> getVelocityParams(String resourceName, AbstractDescriptor descriptor);

    /** The descriptor's arguments, made from the submitted form. */
    Map<String, ?> getDescriptorParams(Map<String, Object> formParams);
}
