package com.atlassian.jira.workflow.function.issue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.workflow.FunctionProvider;
import java.util.Map;

/**
 * Stand-in for Jira's post-function base: the transition's issue is under "issue" in the transient
 * variables, and the caller is the user who runs the transition (the logged-in user).
 */
public abstract class AbstractJiraFunctionProvider implements FunctionProvider {

	protected MutableIssue getIssue(Map transientVars) {
		return (MutableIssue) transientVars.get("issue");
	}

	/**
	 * Both maps are ignored; Jira takes the caller from the workflow context in transientVars.
	 */
	protected ApplicationUser getCallerUser(Map transientVars, Map args) {
		return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
	}
}
