package com.atlassian.jira.bc.project.component;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import java.util.Collection;

/**
 * Stand-in for Jira's project component manager.
 */
public interface ProjectComponentManager {

	Collection<ProjectComponent> findComponentsByIssue(Issue issue);
}
