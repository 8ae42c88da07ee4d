/*
 * Declares one check of whether a user is a customer on an issue.
 */
package com.soldara.jiraxporter.manager;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public interface ServiceDeskPermissionManager
{
    public boolean isCustomer(ApplicationUser user, Issue issue);
}
