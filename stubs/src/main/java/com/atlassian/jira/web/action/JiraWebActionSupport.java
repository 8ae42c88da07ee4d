package com.atlassian.jira.web.action;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;

import webwork.action.ActionContext;
import webwork.action.ActionSupport;
import webwork.action.CommandDriven;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;

/**
 * Stand-in for Jira's JiraWebActionSupport: a command-driven webwork action (alias!command runs doCommand) with the
 * logged-in user, the plug-in's texts and redirects. The host sets webwork's ActionContext (request, response,
 * parameters) before it makes the action.
 */
public class JiraWebActionSupport extends ActionSupport implements CommandDriven {

    protected final transient HttpServletRequest request = ActionContext.getRequest();

    public ApplicationUser getLoggedInUser() {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }

    @Override
    public String getText(String key) {
        // Only the plug-in's texts answer here, in one locale; Jira's own looks through its i18n
        // bundles for the user's locale.
        return ComponentAccessor.getComponent(I18nResolver.class).getText(key);
    }

    public String getText(String key, Object value) {
        return MessageFormat.format(getText(key), value);
    }

    /** Sends the browser to url (a path starting with "/" lies under the context path); the action then renders nothing. */
    public String getRedirect(String url) {
        try {
            ActionContext.getResponse().sendRedirect(url.startsWith("/") ? request.getContextPath() + url : url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return NONE;
    }
}
