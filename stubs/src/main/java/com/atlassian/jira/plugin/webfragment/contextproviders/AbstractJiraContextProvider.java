package com.atlassian.jira.plugin.webfragment.contextproviders;

import java.util.Map;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.ContextProvider;

/** Stand-in for Jira's AbstractJiraContextProvider: a context provider given the context's "user" and "helper". */
public abstract class AbstractJiraContextProvider implements ContextProvider {

    @Override
    public void init(Map<String, String> params) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getContextMap(Map<String, Object> context) {
        return getContextMap((ApplicationUser) context.get("user"), (JiraHelper) context.get("helper"));
    }

    public abstract Map getContextMap(ApplicationUser user, JiraHelper jiraHelper);
}
