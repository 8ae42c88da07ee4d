package com.atlassian.jira.web.bean;

import javax.servlet.http.HttpServletRequest;

import webwork.action.ActionContext;

/**
 * Stand-in for Jira's BulkEditBeanSessionHelper: the bulk-change wizard's BulkEditBean, kept in the HTTP session
 * of the current request (webwork's ActionContext) under the attribute named by BulkEditBean's class name.
 */
public final class BulkEditBeanSessionHelper {

    private BulkEditBeanSessionHelper() {
    }

    /** The session's bean, or null when there is no request or no bean. */
    public static BulkEditBean getFromSession() {
        HttpServletRequest request = ActionContext.getRequest();
        return request == null ? null : (BulkEditBean) request.getSession().getAttribute(BulkEditBean.class.getName());
    }
}
