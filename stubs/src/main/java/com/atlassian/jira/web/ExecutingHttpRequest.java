package com.atlassian.jira.web;

import javax.servlet.http.HttpServletRequest;

import webwork.action.ActionContext;

/** Stand-in for Jira's ExecutingHttpRequest: the HTTP request this thread serves, as the host set it in webwork's ActionContext. */
public final class ExecutingHttpRequest {

    private ExecutingHttpRequest() {
    }

    public static HttpServletRequest get() {
        return ActionContext.getRequest();
    }
}
