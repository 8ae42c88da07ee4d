/*
 * Enumerates stored settings, each tied to a fixed Long id; getName returns the constant's
 * declared name.
 */
package com.soldara.jiraxporter.utils;

public enum PropertyObject {
	
	/**
	 * Ids are distinct values between 10010 and 10025, so getId can serve as a unique key.
	 */
	FILE_SAVE(10010L),
	PROJECTS_SELECTED(10011L),
	ROLES_SELECTED(10013L),
	OUTPUT_FORMAT_TYPES_SELECTED(10014L),
	ISSUE_TYPES_SELECTED(10015L),
	TEMPLATES_ISSUE_TYPES_SELECTED(10016L),
	JIRA_XPORTER_LICENSE_KEY(10017L),
	ENABLE_ALL_CONDITIONS_SELECTED(10018L),
	GROUPS_SELECTED(10019L),
	BULK_EXPORT_BREAK_PAGES(10020L),
	OUTPUT_FORMAT_DEFAULT(10021L),
	ENABLE_ALL_PROJECTS_AND_USERS(10022L),
	BULK_EXPORT_ISSUES_LIMIT(10023L),
	ALLOW_ANONYMOUS_REQUESTS(10024L),
	BULK_EXPORT_SIMULTANEOUS_REQUESTS(10025L);
	
	private Long id;
	
	private PropertyObject(Long id){
		this.id = id;
	}
	
	public Long getId(){
		return this.id;
	}
	
	public String getName(){
		return this.name();
	}

}
