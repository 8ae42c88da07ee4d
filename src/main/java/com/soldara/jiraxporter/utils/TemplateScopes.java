/*
 * Gives each template scope a string id from "1" to "7" and a message key for its label.
 */
package com.soldara.jiraxporter.utils;

/**
 * List of scopes (areas of application of a template model)
 * * AUTOMATED_REPORTS
 * * BULK_EXPORT
 * * SCHEDULE_REPORTS
 * * SINGLE_EXPORT
 * * WORKFLOW_POST_FUNCTIONS
 * * JIRA_SERVICE_DESK
 * * ALMWORKS_STRUCTURE
 * 
 *
 */
public enum TemplateScopes {

	/**
	 * Ids are strings, not numbers, so comparisons against them must use string equality; the
	 * second argument is a message key, not display text.
	 */
	AUTOMATED_REPORTS("1", "jiraxporter.admin.templatemanagement.message.template.scopes.type.automatedReport"),
	BULK_EXPORT("2", "jiraxporter.admin.templatemanagement.message.template.scopes.type.bulkExport"),
	SCHEDULE_REPORTS("3", "jiraxporter.admin.templatemanagement.message.template.scopes.type.scheduleReports"),
	SINGLE_EXPORT("4", "jiraxporter.admin.templatemanagement.message.template.scopes.type.singleExport"),
	WORKFLOW_POST_FUNCTIONS("5", "jiraxporter.admin.templatemanagement.message.template.scopes.type.workflowPostFunction"),
	JIRA_SERVICE_DESK("6", "jiraxporter.admin.templatemanagement.message.template.scopes.type.jsd"),
	ALMWORKS_STRUCTURE("7", "jiraxporter.admin.templatemanagement.message.template.scopes.type.almworkStructure");
	
	private String scope;
	private String id;
	
	
	/**
	 * The constructor takes the id first and then the message key, the reverse of the field
	 * declaration order.
	 */
	private TemplateScopes(String id, String scope){
		this.scope = scope;
		this.id = id;
	}
	
	public String getScope(){
		return this.scope;
	}
	
	public String getId() {
		return id;
	}
	
}
