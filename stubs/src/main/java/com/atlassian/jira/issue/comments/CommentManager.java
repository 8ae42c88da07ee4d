package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import java.util.List;

/**
 * Stand-in for Jira's comment manager.
 */
public interface CommentManager {

	List<Comment> getComments(Issue issue);
}
