package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;

/**
 * Stand-in for Jira's issue.
 */
public interface Issue {

	Long getId();

	String getKey();

	String getSummary();

	String getDescription();

	String getEnvironment();

	Timestamp getCreated();

	Timestamp getUpdated();

	Timestamp getDueDate();

	Timestamp getResolutionDate();

	String getAssigneeId();

	ApplicationUser getAssigneeUser();

	String getReporterId();

	ApplicationUser getReporter();

	ApplicationUser getReporterUser();

	String getCreatorId();

	IssueType getIssueType();

	IssueType getIssueTypeObject();

	String getIssueTypeId();

	Status getStatus();

	Priority getPriority();

	Resolution getResolution();

	Long getProjectId();

	Project getProjectObject();

	Collection<ProjectComponent> getComponents();

	Collection<Version> getAffectedVersions();

	Collection<Version> getFixVersions();

	Set<Label> getLabels();

	Long getParentId();

	Issue getParentObject();

	boolean isSubTask();

	Collection<Issue> getSubTaskObjects();

	Long getEstimate();

	Long getOriginalEstimate();

	Long getTimeSpent();

	Long getVotes();

	Long getWatches();

	Long getSecurityLevelId();

	Collection<Attachment> getAttachments();

	Object getCustomFieldValue(CustomField customField);
}
