package com.atlassian.jira.bulkedit.operation;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.BulkEditBean;

/** Stand-in for Jira's BulkOperation: an operation the bulk-change wizard offers on the chosen issues. */
public interface BulkOperation {

    boolean canPerform(BulkEditBean bulkEditBean, ApplicationUser remoteUser);

    void perform(BulkEditBean bulkEditBean, ApplicationUser remoteUser) throws Exception;

    String getOperationName();

    String getCannotPerformMessageKey();

    String getNameKey();

    String getDescriptionKey();
}
