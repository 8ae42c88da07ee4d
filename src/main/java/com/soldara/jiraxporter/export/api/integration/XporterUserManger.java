/*
 * Answers user lookups for document export through JIRA's user manager, and returns empty strings
 * for email and name lookups when built without a user. Email and display-name lookups take either
 * one username or a list separated by comma and space, and join the results the same way. The
 * locale comes from the current authentication context rather than the stored user.
 */
package com.soldara.jiraxporter.export.api.integration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.jiraxporter.commons.document.builder.api.user.manager.UserManager;

import org.apache.log4j.Logger;

public class XporterUserManger implements UserManager {

	private static final Logger LOGGER = Logger.getLogger(XporterUserManger.class);	

	// may be null; lookups then return empty results
	private ApplicationUser user;

	public XporterUserManger (ApplicationUser user) {
		this.user = user;
	}

	public String getLoggedUsername() {
		// A missing user gives an empty name instead of null.
		return isEmptyUser() ? "" : user.getName();
	}


	public String retrieveEmailByUsername(String username) {
		if(isEmptyUser()) return "";

		com.atlassian.jira.user.util.UserManager jiraUserManager = ComponentAccessor.getUserManager();
		// Only the exact ", " separator marks a list, so "a,b" is looked up as one username.
		if(username  != null && username.contains(", ")){
			String[] usernameList = username.split(", ");
			StringBuffer sbf = new StringBuffer();
            int i = 0;
			for(String currUser : usernameList){
			    ApplicationUser loadedUser = jiraUserManager.getUser(currUser);
				// Unknown usernames add nothing, and whether a separator follows depends on the
				// name's position in the list, not on later hits.
				if(loadedUser != null){
					sbf.append(loadedUser.getEmailAddress());
                    if(i < (usernameList.length - 1)){
                        sbf.append(", ");
                    }
				}
                i++;
            }
			return sbf.toString();
		}else{
		    ApplicationUser loadedUser = jiraUserManager.getUser(username);
		    // A single unknown or null username yields null, unlike the empty string returned when
		    // no user was supplied.
		    return (loadedUser != null)?loadedUser.getEmailAddress():null;
		}
	}


	public String retrieveFullNameByUsername(String username) {
		if(isEmptyUser()) return "";

		com.atlassian.jira.user.util.UserManager jiraUserManager = ComponentAccessor.getUserManager();

		if(username  != null && username.contains(", ")){
			String[] usernameList = username.split(", ");
			StringBuffer sbf = new StringBuffer();
            int i = 0;
			for(String currUser : usernameList){
			    ApplicationUser loadedUser = jiraUserManager.getUser(currUser);
				if(loadedUser != null){
					// Same list handling as the email lookup, collecting display names instead.
					sbf.append(loadedUser.getDisplayName());
                    if(i < (usernameList.length - 1)){
                        sbf.append(", ");
                    }
				}
                i++;
            }
			return sbf.toString();
		}else{
		    ApplicationUser loadedUser = jiraUserManager.getUser(username);
            return (loadedUser != null)?loadedUser.getDisplayName():null;
		}
	}


	public String retrieveLocale() {
		// Taken from the current authentication context, independent of the user passed to the
		// constructor.
		return ComponentAccessor.getJiraAuthenticationContext().getLocale().toString();
	}


	public String retrieveTimeZone() {
		return null;
	}

	public Boolean isEmptyUser(){
		return (null == user);
	}
	
	@Override
	public String getLoggedUserFullName() {
		return null;
	}

	@Override
	public String getLoggedUserKey() {
		return null;
	}


}
