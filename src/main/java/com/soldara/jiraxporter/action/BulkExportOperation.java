/*
 * Registers an export entry in Jira's bulk-operation list. canPerform accepts every bean and user
 * and perform does no work, so the operation only supplies its name and the message keys that Jira
 * looks up for its label, description and refusal text.
 */
package com.soldara.jiraxporter.action;

import com.atlassian.jira.bulkedit.operation.AbstractBulkOperation;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.BulkEditBean;

public class BulkExportOperation extends AbstractBulkOperation
{
	public static final String NAME_KEY = "bulk.export.operation.name";
	public static final String NAME = "BulkExport";

    private static final String DESCRIPTION_KEY = "jiraxporter.user.bulkexport.bulkaction.export.description";
    private static final String CANNOT_PERFORM_MESSAGE_KEY = "jiraxporter.user.bulkexport.message.nopermissions";

    public boolean canPerform(BulkEditBean bulkEditBean, ApplicationUser remoteUser)
    {
    	return true;
    }

    public void perform(BulkEditBean bulkEditBean, ApplicationUser remoteUser) throws Exception
    {
    }

	public String getOperationName()
	{
		return NAME;
	}

	public String getCannotPerformMessageKey()
	{
		return CANNOT_PERFORM_MESSAGE_KEY;
	}
	
	public String getNameKey()
	{
		return NAME_KEY;
	}
	
	public String getDescriptionKey()
	{
		return DESCRIPTION_KEY;
	}

}
