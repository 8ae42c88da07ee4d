/*
 * Decides whether a user counts as a customer on a service desk issue. The user qualifies when
 * they are the issue's reporter, or when they appear in the value of the first custom field on the
 * issue whose type key is the request participants type. isCustomer finds that field through the
 * Jira custom field manager and hands its user list to isUserParticipant, which scans the list
 * with equals.
 */
package com.soldara.jiraxporter.manager.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.jiraxporter.manager.ServiceDeskPermissionManager;

import java.util.List;

public class XporterServiceDeskPermissionManagerImpl implements ServiceDeskPermissionManager
{
    private static final String SERVICE_DESK_PARTICIPANTS_FIELD_TYPE = "com.atlassian.servicedesk:sd-request-participants";

    @Override
    public boolean isCustomer(ApplicationUser user, Issue issue)
    {
        // The reporter check runs first, so no custom fields are read for the reporter.
        if (issue.getReporter().equals(user))
        {
            return true;
        }
        CustomFieldManager cfm = ComponentAccessor.getCustomFieldManager();

        List<CustomField> issueCustomFields = cfm.getCustomFieldObjects(issue);

        for (CustomField customField : issueCustomFields )
        {
            // Check if it is the "Request Participants" CustomField
            if (SERVICE_DESK_PARTICIPANTS_FIELD_TYPE.equals(customField.getCustomFieldType().getKey()))
            {
                List<ApplicationUser> users = (List<ApplicationUser>) issue.getCustomFieldValue(customField);
                // Returns on the first field of this type, so no later field of the same type is
                // checked; an issue with no such field gives false.
                return isUserParticipant(user, users);
            }
        }
        return false;
    }

    private boolean isUserParticipant(ApplicationUser user, List<ApplicationUser> users)
    {
        // A participants field with no value, or an empty one, gives false.
        if (null==users || users.isEmpty())
        {
            return false;
        }

        for (ApplicationUser currUser : users)
        {
            if (user.equals(currUser))
            {
                return true;
            }
        }

        return false;
    }
}
