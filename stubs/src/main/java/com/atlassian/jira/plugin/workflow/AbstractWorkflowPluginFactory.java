package com.atlassian.jira.plugin.workflow;

import java.util.HashMap;
import java.util.Map;

import com.opensymphony.workflow.loader.AbstractDescriptor;

/** Stand-in for Jira's AbstractWorkflowPluginFactory: hands each of a module's views to the method filling its parameters. */
public abstract class AbstractWorkflowPluginFactory implements WorkflowPluginFactory {

    @Override
    public Map<String, ?> getVelocityParams(String resourceName, AbstractDescriptor descriptor) {
        Map<String, Object> params = new HashMap<>();
        switch (resourceName) {
            case "input-parameters" -> getVelocityParamsForInput(params);
            case "edit-parameters" -> getVelocityParamsForEdit(params, descriptor);
            case "view" -> getVelocityParamsForView(params, descriptor);
            // An unknown view name throws here, unlike Jira's class, which returns the empty map.
            default -> throw new IllegalArgumentException("No view named " + resourceName);
        }
        return params;
    }

    protected abstract void getVelocityParamsForInput(Map<String, Object> velocityParams);

    protected abstract void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

    protected abstract void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

    /** The one value of a form parameter (a String, or the first of a String[]); a missing parameter throws. */
    protected String extractSingleParam(Map<String, Object> params, String name) {
        Object value = params.get(name);
        if (value instanceof String[] values && values.length > 0) {
            return values[0];
        }
        if (value instanceof String text) {
            return text;
        }
        throw new IllegalArgumentException("No single value for the parameter " + name);
    }
}
