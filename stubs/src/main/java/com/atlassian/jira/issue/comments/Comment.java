package com.atlassian.jira.issue.comments;

import com.atlassian.jira.security.roles.ProjectRole;
import java.util.Date;

/**
 * Stand-in for Jira's issue comment.
 */
public interface Comment {

	String getAuthor();

	String getAuthorFullName();

	String getBody();

	Date getCreated();

	String getGroupLevel();

	ProjectRole getRoleLevel();
}
