/*
 * Declares the permission and template lookup contract for exports. Most checks take a username,
 * an issue and a TemplateScopes value. The project-level checks take arrays of the same types a
 * SchemeConfig holds: group names, role ids and issue type mappings. The lookup methods return
 * XporterTemplate lists, either for one issue, for a given scheme, for bulk export or for a list
 * of issues. validatePermissions turns a list of issues into a list of PairStruct results.
 */
package com.soldara.jiraxporter.manager;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.json.config.IssueTypeMapping;
import com.soldara.jiraxporter.json.config.SchemeConfig;
import com.soldara.jiraxporter.utils.PairStruct;
import com.soldara.jiraxporter.utils.TemplateScopes;

import java.util.List;

public interface PermissionManager
{
	public boolean hasPermissionToExport(String username, Issue issue);
	
	public String getPermissionProblem(String username, Issue issue, TemplateScopes templateScope);
	
	/**
	 * Adds an explicit issue type id to the plain issue check.
	 */
	public boolean hasPermissionToExport(String username, Issue issue, String issueTypeId, TemplateScopes templateScope);
	
	public boolean hasTemplates(String username, Issue issue, TemplateScopes templateScope);
	
	boolean isUserGroupEnabledForProject(Project project, String username, String[] groups);

	boolean isUserRoleEnabledForProject(Project project, String username, Long[] roles);

	boolean isIssueTypeEnabledForProject(Project project, String username, IssueTypeMapping[] issueTypeMappings);

	public boolean isAllProjectAndUsersEnabled();

	boolean isTemplateEnabledForIssueType(String username, Issue issue, String documentIssueTypeId, TemplateScopes templateScope);

	List<XporterTemplate> getTemplates(String username, Issue issue, TemplateScopes templateScope);

	List<XporterTemplate> getTemplatesByScheme(Issue issue, SchemeConfig scheme);

	List<XporterTemplate> getTemplatesBulkExportWithScheme(String username, Issue selectedIssue);

	/**
	 * Unlike the other lookups, the caller passes in the template AO service.
	 */
	List<XporterTemplate> getTemplatesByIssueBulkScope(Issue selectedIssue, SchemeConfig bulkExportPermissionScheme, XporterTemplateAOService xporterTemplateAOService);

	List<XporterTemplate> getTemplatesBulkExport();

	List<PairStruct> validatePermissions(String username, List<Issue> issuesToExportList);

	List<XporterTemplate> getTemplateFiles(String username, List<Issue> issues, TemplateScopes scope);
}
