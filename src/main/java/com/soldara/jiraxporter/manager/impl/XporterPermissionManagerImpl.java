/*
 * Decides whether a user may export Jira issues and which export templates they may use. A stored
 * global setting short-circuits everything: when it reads "true", every permission check passes
 * and templates are filtered only by scope. Otherwise the project's schemes are loaded from stored
 * JSON and kept only when the user holds one of their project roles or groups. Their issue-type
 * mappings then decide which issue types are allowed and which template ids apply. For several
 * issues, template ids are intersected across issue types and then across projects, so only
 * templates valid for every selected issue survive, while multi-issue validation collects
 * localized key and description pairs.
 */
package com.soldara.jiraxporter.manager.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldara.jiraxporter.ao.entity.XporterScheme;
import com.soldara.jiraxporter.ao.entity.XporterSetting;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.ao.service.XporterSchemeAOService;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.json.config.IssueTypeMapping;
import com.soldara.jiraxporter.json.config.SchemeConfig;
import com.soldara.jiraxporter.manager.PermissionManager;
import com.soldara.jiraxporter.manager.TemplateManager;
import com.soldara.jiraxporter.utils.PairStruct;
import com.soldara.jiraxporter.utils.TemplateScopes;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Class that manages permissions issues.
 * 
 */
public final class XporterPermissionManagerImpl implements PermissionManager {
	
	/**
	 * Message keys for the project-level error built in verifyUserProjectPermissions; the
	 * description is formatted with the project name as its only argument.
	 */
	private final static String CONST_PROJECT_LEVEL_KEY_MSG = "jiraxporter.admin.permissions.scheme.permissions.error.project.level.key";
	private final static String CONST_PROJECT_LEVEL_DESC_MSG = "jiraxporter.admin.permissions.scheme.permissions.error.project.level.description";
	/**
	 * Message keys for the issue-level error built in verifyProjectIssueTypeConfig; the
	 * description gets the issue type name and then the project name as format arguments.
	 */
	private final static String CONST_ISSUE_LEVEL_KEY_MSG = "jiraxporter.admin.permissions.scheme.permissions.error.issue.level.key";
	private final static String CONST_ISSUE_LEVEL_DESC_MSG = "jiraxporter.admin.permissions.scheme.permissions.error.issue.level.description";
	private static final Logger logger = Logger
			.getLogger(XporterPermissionManagerImpl.class);
	/**
	 * One shared Gson instance parses the scope maps of templates; Gson instances can be shared
	 * across threads.
	 */
	private static Gson gson = new Gson();
	/**
	 * Resolves every user-facing message key returned or formatted by this class.
	 */
	private final I18nResolver i18n;
	/**
	 * Supplies templates by id, one at a time for single-export scheme lookups and as a batch
	 * filtered by scope in getTemplateFiles.
	 */
	private final TemplateManager templatemanager;

	/**
	 * Constructor for this class.
	 * 
	 * @param i18n
	 * @param templatemanager
	 */
	public XporterPermissionManagerImpl(final I18nResolver i18n, final TemplateManager templatemanager) {
		this.i18n = i18n;
		this.templatemanager = templatemanager;
	}

	/**
	 * Allows the export when the global switch is on; otherwise the project must have at least one
	 * scheme, and among the schemes whose roles or groups match the user, one must map the issue's
	 * type. Any exception is logged and the answer falls back to false.
	 */
	@Override
	public boolean hasPermissionToExport(final String userName, final Issue issue) {
		try {
			if (isAllProjectAndUsersEnabled()) {
				return true;
			} else {
				List<SchemeConfig> schemesConfig = getProjectSchemeConfig(issue
						.getProjectObject().getId());
				if (schemesConfig == null || schemesConfig.isEmpty()) {
					// no scheme, hence cannot Export
					return false;
				} else {
					// Narrowing to the user's schemes first means the issue-type check below only
					// counts schemes the user actually belongs to.
					schemesConfig = filterValidSchemeByUser(userName,
							issue.getProjectObject(), schemesConfig);
					if (schemesConfig.isEmpty()
							|| !isIssueTypeEnabledForProject(
									issue.getProjectObject(), issue
											.getIssueTypeObject().getId(),
									schemesConfig)) {
						return false;
					} else {
						return true;
					}
				}
			}
		} catch (Exception ex) {
			logger.error("Error occurred while checking permission to Export",
					ex);
		}
		return false;
	}

	/**
	 * Filter out all the schemes whose roles and groups do not match the user.
	 * @param username
	 * @param project
	 * @param schemes
	 * @return
	 */
	private List<SchemeConfig> filterValidSchemeByUser(final String username, final Project project,
			final List<SchemeConfig> schemes) {
		// Keeps a scheme when the user matches either its role list or its group list; a null or
		// empty input yields an empty list, never null, so callers can iterate the result
		// directly.
		List<SchemeConfig> result = new ArrayList<SchemeConfig>();
		if (schemes != null && !schemes.isEmpty()) {
			for (SchemeConfig schemeConfig : schemes) {
				if (isUserRoleEnabledForProject(project, username,
						schemeConfig.getRoles())
						|| isUserGroupEnabledForProject(project, username,
								schemeConfig.getGroups())) {
					result.add(schemeConfig);
				}
			}
		}
		return result;
	}

	/*
	 * Returns the message describing why the user cannot export the issue, or null when there is no problem.
	 */
	@Override
	public String getPermissionProblem(final String username, final Issue issue, final TemplateScopes scope) {
		// The checks run in a fixed order and the first failure decides the message: no scheme,
		// then no role or group match, then issue type not mapped, then no template in the scope.
		// A null result means the export may proceed.
		try {
			if (isAllProjectAndUsersEnabled()) {
				return null;
			} else {
				List<SchemeConfig> schemesConfig = getProjectSchemeConfig(issue
						.getProjectObject().getId());
				if (schemesConfig == null || schemesConfig.isEmpty()) {
					return i18n
							.getText("jiraxporter.user.nopermissions");
				} else {
					// The role, group and issue-type checks here each scan all of the project's
					// schemes independently, so the issue type may come from a scheme other than
					// the one the user matched.
					if (!isUserRoleEnabledForProject(issue.getProjectObject(),
							username, schemesConfig)
							&& !isUserGroupEnabledForProject(
									issue.getProjectObject(), username,
									schemesConfig)) {
						return i18n
								.getText("jiraxporter.user.nopermissions");
					} else if (!isIssueTypeEnabledForProject(issue.getProjectObject(),
							issue.getIssueTypeObject().getId(), schemesConfig)) {
						return i18n.getText("jiraxporter.admin.permissions.message.scheme.noIssueType.title");
					} else if (!this.hasTemplates(username, issue, scope)) {
						return i18n.getText("jiraxporter.admin.permissions.message.scheme.issuetype.notemplates.title");
					}
					return null;

				}
			}
		} catch (Exception ex) {
			logger.error("Error occurred while checking permission to Export",
					ex);
		}
		// Reached only after an exception, so a failure is reported as missing permission rather
		// than as success.
		return i18n.getText("jiraxporter.user.nopermissions");
	}

	/*
	 * This method makes the authorization validations and verifies if exists a template by issue.
	 */
	@Override
	public boolean hasPermissionToExport(final String userName, final Issue issue,
			final String template, final TemplateScopes scope) {
		// Unlike the two-argument variant, this one first requires the named template to be among
		// those the user gets for the issue and scope, and only then checks schemes for a role or
		// group match and a mapped issue type.
		try {
			if (isAllProjectAndUsersEnabled()) {
				return true;
			} else {
				if (isTemplateEnabledForIssueType(userName, issue, template, scope)) {

					List<SchemeConfig> schemesConfig = getProjectSchemeConfig(issue
							.getProjectObject().getId());
					if (schemesConfig == null || schemesConfig.isEmpty()) {
						return false;
					} else {
						if ((isUserRoleEnabledForProject(
								issue.getProjectObject(), userName,
								schemesConfig) || isUserGroupEnabledForProject(
								issue.getProjectObject(), userName,
								schemesConfig))
								&& isIssueTypeEnabledForProject(
										issue.getProjectObject(), issue
												.getIssueTypeObject().getId(),
										schemesConfig)) {
							return true;
						}
						return false;
					}
				} else {
					return false;
				}
			}
		} catch (Exception ex) {
			logger.error("Error occurred while checking permission to Export",
					ex);
		}
		return false;
	}

	/*
	 * Verifies if any template is available to the user for the issue in the given scope.
	 */
	@Override
	public boolean hasTemplates(final String username, final Issue issue, final TemplateScopes scope) {
		// Relies on getTemplates, so in global mode any template enabled for the scope counts, and
		// otherwise only templates the user's schemes grant for this issue.
		List<XporterTemplate> templates = this.getTemplates(username, issue, scope);
		return (templates != null && templates.size() > 0);

	}

	/**
	 * Verify if this given user is enable for a given project
	 * 
	 * @param projectObject
	 * @param userName
	 * @param schemesConfig
	 * @return
	 */
	private boolean isUserGroupEnabledForProject(final Project projectObject,
			final String userName, final List<SchemeConfig> schemesConfig) {
		// True as soon as any one scheme lists a group the user belongs to; an empty scheme list
		// gives false.
		for (SchemeConfig schemeConfig : schemesConfig) {
			if (this.isUserGroupEnabledForProject(projectObject, userName,
					schemeConfig.getGroups())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Verify if this given user is in the specific group.
	 * 
	 * @param project
	 * @param userName
	 * @param schemeGroups
	 * @return
	 */
	@Override
	public boolean isUserGroupEnabledForProject(final Project project,
			final String userName, final String[] schemeGroups) {
		// The project is required to be non-null even though the group lookup below ignores it, so
		// a null project always means no match.
		if (schemeGroups == null || schemeGroups.length <= 0 || project == null) {
			return false;
		}
		// Copies the scheme groups before retainAll so the caller's array stays untouched; the
		// copy ends up holding the intersection. Example: scheme groups {a, b} and user groups {b,
		// c} leave {b}, which is non-empty, so the result is true.
		List<String> enabledGroups = new ArrayList<String>(
				Arrays.asList(schemeGroups));
		Collection<String> userGroups = ComponentAccessor.getGroupManager()
				.getGroupNamesForUser(userName);
		enabledGroups.retainAll(userGroups);
		return !enabledGroups.isEmpty();
	}

	/**
	 * Verify if this given user is enable for a given project
	 * 
	 * @param projectObject
	 * @param userName
	 * @param schemesConfig
	 * @return
	 */
	private boolean isUserRoleEnabledForProject(final Project projectObject,
			final String userName, final List<SchemeConfig> schemesConfig) {
		// True as soon as any one scheme lists a role the user plays in the project; an empty
		// scheme list gives false.
		for (SchemeConfig schemeConfig : schemesConfig) {
			if (this.isUserRoleEnabledForProject(projectObject, userName,
					schemeConfig.getRoles())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Verify if this given user is enable for a given project
	 * 
	 * @param project
	 * @param userName
	 * @param schemeRoles
	 * @return
	 */
	@Override
	public boolean isUserRoleEnabledForProject(final Project project, final String userName,
			final Long[] schemeRoles) {
		// Each role id is resolved, then the actors of that role in this project are scanned for a
		// user whose name equals userName exactly, case included. Unknown role ids are skipped
		// rather than failing the whole check.
		if (schemeRoles == null || schemeRoles.length <= 0 || project == null) {
			return false;
		}
		ProjectRoleManager projectRoleManager = (ProjectRoleManager) ComponentAccessor
				.getComponentOfType(ProjectRoleManager.class);
		Set<ApplicationUser> users;
		for (Long roleID : schemeRoles) {
			ProjectRole projectRole = projectRoleManager.getProjectRole(roleID);
			if (projectRole != null) {
				ProjectRoleActors projectRoleActors = projectRoleManager
						.getProjectRoleActors(projectRole, project);
				users = projectRoleActors.getUsers();
				for (ApplicationUser user : users) {
					if (user.getName().equals(userName)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * @param projectObject
	 * @param id
	 * @param schemesConfig
	 * @return
	 */
	private boolean isIssueTypeEnabledForProject(final Project projectObject,
			final String id, final List<SchemeConfig> schemesConfig) {
		// True when any scheme maps the given issue type id; schemes with no issue-type mappings
		// contribute nothing.
		for (SchemeConfig schemeConfig : schemesConfig) {
			if (this.isIssueTypeEnabledForProject(projectObject, id,
					schemeConfig.getIssueTypes())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param project
	 * @param issueTypeId
	 * @param schemeIssueTypes
	 * @return
	 */
	@Override
	public boolean isIssueTypeEnabledForProject(final Project project, final String issueTypeId,
			final IssueTypeMapping[] schemeIssueTypes) {
		// Matches by exact string equality of mapping id and issue type id; a null or empty
		// mapping array means the type is not enabled.
		if (schemeIssueTypes != null && schemeIssueTypes.length > 0) {
			for (int i = 0; i < schemeIssueTypes.length; i++) {
				if (schemeIssueTypes[i].getId().equals(issueTypeId)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isAllProjectAndUsersEnabled() {
		// The switch is read from storage on every call, so each permission check sees the current
		// value without any caching here.
		XporterSetting currentSetting = StaticAccessor
				.getXporterSettingsAOService()
				.getByKey("ENABLE_ALL_PROJECTS_AND_USERS");

		if (currentSetting != null && currentSetting.getSettingValue() != null) {
			// Only the exact text "true" enables global mode; a missing setting, a null value or
			// any other text such as "TRUE" leaves it off.
			if (Boolean.TRUE.toString()
					.equals(currentSetting.getSettingValue())) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Verify if a given template is enable for this user in this project and
	 * issue type
	 * 
	 * @param username
	 * @param issue
	 * @param templateFileName
	 * @param scope
	 * @return
	 */
	@Override
	public boolean isTemplateEnabledForIssueType(
			final String username, final Issue issue, final String templateFileName, final TemplateScopes scope) {
		// Matching is by exact file name against the templates the user may use for this issue and
		// scope.
		List<XporterTemplate> templatesInIssue = this.getTemplates(username, issue, scope);
		for (XporterTemplate xporterTemplate : templatesInIssue) {
			if (xporterTemplate.getFilename().equals(templateFileName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @param projectID
	 * @return
	 */
	private List<SchemeConfig> getProjectSchemeConfig(final Long projectID) {
		// Returns null when the project has no scheme ids at all, but an empty list when ids exist
		// and every stored config parses to null; callers must treat both as "no scheme".
		List<SchemeConfig> result = null;
		XporterSchemeAOService xporterSchemeAOService = StaticAccessor
				.getXporterSchemeAOService();
		Integer[] schemeList = xporterSchemeAOService
				.getSchemesByProjectId(projectID);
		Gson gsonInstance = new Gson();
		int i;
		if (schemeList != null && schemeList.length >= 1) {
			result = new ArrayList<>();
			for (i = 0; i < schemeList.length; i++) {
				XporterScheme scheme = xporterSchemeAOService
						.getByID(schemeList[i]);
				// Each scheme's config column holds the JSON form of a SchemeConfig, so the
				// issue-type mappings, roles and groups all come from this parse.
				SchemeConfig currScheme = gsonInstance.fromJson(
						scheme.getConfig(), SchemeConfig.class);
				if (currScheme != null) {
					result.add(currScheme);
				}
			}
		}
		return result;
	}

	/**
	 * Load the templates base on the user and selected issue.
	 * 
	 * @param username
	 * @param issue
	 * @param scope
	 * @return
	 */
	@Override
	public List<XporterTemplate> getTemplates(final String username, final Issue issue,
			final TemplateScopes scope) {
		XporterTemplateAOService xporterTemplateAOService = StaticAccessor
				.getXporterTemplateAOService();
		List<XporterTemplate> result = new ArrayList<XporterTemplate>();

		// In global mode the user and issue are ignored and every stored template is a candidate;
		// otherwise the single issue goes through the same multi-issue path used for bulk exports.
		if (this.isAllProjectAndUsersEnabled()) {

			List<XporterTemplate> allTempaltes = xporterTemplateAOService
					.getAll();
			for (XporterTemplate xporterTemplate : allTempaltes) {
				Map<String, Boolean> currentScopes = gson.fromJson(
						xporterTemplate.getScopes(),
						new TypeToken<HashMap<String, Boolean>>() {
						}.getType());
				// A template whose scope map parses to null is kept for every scope; a map that
				// has no entry for the scope, or maps it to false, excludes the template.
				if(currentScopes != null) {
					if (!Boolean.TRUE.equals(currentScopes.get(scope.getId()))) {
						continue;
					}
				}
				result.add(xporterTemplate);
			}
		} else {
			List<Issue> issues = new ArrayList<Issue>();
			issues.add(issue);

			result.addAll(this.getTemplateFiles(username, issues, scope));
		}
		return result;
	}
	
	/**
	 * Retrieve the templates base on the selected scheme.
	 * 
	 * @param issue the issue object
	 * @param schemeConfig the scheme configuration
	 * @return the list of retrieved templates.
	 */
	@Override
	public List<XporterTemplate> getTemplatesByScheme(final Issue issue, final SchemeConfig schemeConfig) {
		// Always filters by the single-export scope regardless of caller, and appends a template
		// once per matching mapping, so duplicates are possible if several mappings share the
		// issue type. Templates missing from the template manager are skipped.
		List<XporterTemplate> result = new ArrayList<XporterTemplate>();
		for (IssueTypeMapping mapping : schemeConfig.getIssueTypes()) {
			if (issue.getIssueTypeObject().getId().equals(mapping.getId())) {
				for (Integer templateID : mapping.getTemplates()) {
					XporterTemplate t = this.templatemanager.getById(templateID);
					if (t != null) {
						Map<String, Boolean> currentScopes = gson.fromJson(
								t.getScopes(),
								new TypeToken<HashMap<String, Boolean>>() {
								}.getType());
						if (currentScopes == null || Boolean.TRUE.equals(currentScopes.get(TemplateScopes.SINGLE_EXPORT.getId()))) {
							result.add(t);
						} else {
							continue;
						}
					}

				}
			}
		}
		return result;
	}

	/**
	 * Load all templates for this issue using the scheme that is allowed for
	 * this user.
	 * 
	 * @param username
	 * @param issue
	 * @return
	 */
	@Override
	public List<XporterTemplate> getTemplatesBulkExportWithScheme(final String username,
			final Issue issue) {

		// Templates are gathered scheme by scheme from the schemes the user matches, so a template
		// granted by two schemes appears twice in the result.
		XporterTemplateAOService xporterTemplateAOService = StaticAccessor
				.getXporterTemplateAOService();
		List<XporterTemplate> result = new ArrayList<>();

		List<SchemeConfig> schemesConfig = this
				.getProjectSchemeConfig(issue.getProjectObject().getId());
		// No scheme ids for the project means nothing is granted, giving an empty list rather than
		// null.
		if (null == schemesConfig) {
			return result;
		}
		List<SchemeConfig> filteredSchemesConfig = this
				.filterValidSchemeByUser(username, issue.getProjectObject(),
						schemesConfig);

		for (SchemeConfig schemeConfig : filteredSchemesConfig) {
			List<XporterTemplate> tempResult = this.getTemplatesByIssueBulkScope(
					issue, schemeConfig, xporterTemplateAOService);
			result.addAll(tempResult);
		}

		return result;
	}

	/**
	 * Same lookup as getTemplatesByScheme, but templates are fetched through the given storage
	 * service and must be enabled for the bulk-export scope, or have no scope map at all.
	 */
	@Override
	public List<XporterTemplate> getTemplatesByIssueBulkScope(final Issue issue,
			final SchemeConfig schemeConfig,
			final XporterTemplateAOService xporterTemplateAOService) {
		List<XporterTemplate> result = new ArrayList<>();
		for (IssueTypeMapping mapping : schemeConfig.getIssueTypes()) {
			if (issue.getIssueTypeObject().getId().equals(mapping.getId())) {
				for (Integer templateID : mapping.getTemplates()) {
					XporterTemplate t = xporterTemplateAOService
							.getByID(templateID);
					if (t != null) {
						Map<String, Boolean> currentScopes = gson
								.fromJson(
										t.getScopes(),
										new TypeToken<HashMap<String, Boolean>>() {
										}.getType());
						if (currentScopes == null
								|| Boolean.TRUE.equals(currentScopes.get(TemplateScopes.BULK_EXPORT.getId()))) {
							result.add(t);
						} else {
							continue;
						}
					}

				}
			}
		}
		return result;
	}

	/**
	 * Returns every stored template enabled for bulk export, with no user, project or issue
	 * filtering; templates without a scope map are included.
	 */
	@Override
	public List<XporterTemplate> getTemplatesBulkExport() {
		XporterTemplateAOService xporterTemplateAOService = StaticAccessor
				.getXporterTemplateAOService();
		List<XporterTemplate> result = new ArrayList<>();
		List<XporterTemplate> allTempaltes = xporterTemplateAOService.getAll();
		for (XporterTemplate xporterTemplate : allTempaltes) {
			Map<String, Boolean> currentScopes = gson.fromJson(
					xporterTemplate.getScopes(),
					new TypeToken<HashMap<String, Boolean>>() {
					}.getType());
			if (currentScopes != null) {
				if (!Boolean.TRUE.equals(currentScopes.get(TemplateScopes.BULK_EXPORT.getId()))) {
					continue;
				}
			}
			result.add(xporterTemplate);
		}

		return result;
	}

	/**
	 * Load all permission schemes of the given projects.
	 * 
	 * @param projectIds
	 * @return
	 */
	private List<SchemeConfig> getSchemeConfigByProjects(final List<Long> projectIds) {
		// Collects the schemes of every listed project into one list; null or empty input gives an
		// empty list.
		List<SchemeConfig> result = new ArrayList<>();
		if (projectIds != null && !projectIds.isEmpty()) {
			for (Long projectId : projectIds) {
				result.addAll(this.getProjectSchemeConfig(projectId));
			}
		}
		return result;

	}

	/**
	 * Remove the duplicated permission schemes.
	 * 
	 * @param schemes
	 * @return
	 */
	private List<SchemeConfig> unifyPermissionSchemes(final List<SchemeConfig> schemes) {
		// Deduplicates by list membership, which uses SchemeConfig equality and keeps the first
		// occurrence in order.
		List<SchemeConfig> result = new ArrayList<>();
		for (SchemeConfig schemeConfig : schemes) {
			if (!result.contains(schemeConfig)) {
				result.add(schemeConfig);
			}
		}
		return result;
	}

	/**
	 * Verify if the given user and issues do not cause conflict.
	 * 
	 * @param remoteUser
	 * @param selectedIssues
	 * @return
	 */
	@Override
	public List<PairStruct> validatePermissions(final String remoteUser,
			final List<Issue> selectedIssues) {
		// Returns null, not an empty list, in global mode, so callers must handle both null and
		// empty as "no problems".
		if (this.isAllProjectAndUsersEnabled()) {
			return null;
		}
		List<PairStruct> result = new ArrayList<>();
		List<Long> projectIds = this.getAllProjectsFromSelectedIssues(selectedIssues);
		Map<Long, List<SchemeConfig>> projectSchemes = new HashMap<>();
		// Each project's schemes are loaded once here and shared by both checks below, so storage
		// is not read again per issue.
		for (Long projectId : projectIds) {
			List<SchemeConfig> schemesConfig = this.getProjectSchemeConfig(projectId);
			if (schemesConfig == null || schemesConfig.isEmpty()) {
				 projectSchemes.put(projectId, new ArrayList<SchemeConfig>());
			}
			projectSchemes.put(projectId, schemesConfig);
		}
		// Project-level errors come first in the result, followed by issue-type errors.
		result.addAll(this.verifyUserProjectPermissions(remoteUser,
				projectIds, projectSchemes));
		result.addAll(this.verifyUserIssueTypePermissions(remoteUser,
				selectedIssues, projectIds, projectSchemes));
		return result;
	}

	/**
	 * @param remoteUser
	 * @param selectedIssues
	 * @param projectIds
	 * @param projectSchemes
	 * @return
	 */
	private List<PairStruct> verifyUserIssueTypePermissions(
			final String remoteUser, final List<Issue> selectedIssues, final List<Long> projectIds,
			final Map<Long, List<SchemeConfig>> projectSchemes) {
		// Issue types are deduplicated first so each type is checked once per project, however
		// many selected issues share it.
		List<String> issueTypeIds = this.loadIssueTypeIds(selectedIssues);
		List<PairStruct> issueTypeErrors = this.verifyIssueTypeConfig(
				issueTypeIds, projectSchemes);
		return issueTypeErrors;
	}

	/**
	 * @param issueTypeIds
	 * @param projectSchemes
	 * @return
	 */
	private List<PairStruct> verifyIssueTypeConfig(final List<String> issueTypeIds,
			final Map<Long, List<SchemeConfig>> projectSchemes) {
		List<PairStruct> result = new ArrayList<>();
		// Every issue type is checked against every selected project, not only the projects its
		// issues belong to. Example: a BUG issue in P1 and a TASK issue in P2 produce four checks,
		// BUG and TASK against both P1 and P2.
		for (String issueTypeId : issueTypeIds) {
			for (Map.Entry<Long, List<SchemeConfig>> entry : projectSchemes
					.entrySet()) {

				List<PairStruct> projectIssueTypeValidationResult = this
						.verifyProjectIssueTypeConfig(issueTypeId, entry);
				result.addAll(projectIssueTypeValidationResult);
			}
		}

		return result;
	}

	private List<PairStruct> verifyProjectIssueTypeConfig(final String issueTypeId,
			final Map.Entry<Long, List<SchemeConfig>> entry) {
		List<PairStruct> result = new ArrayList<>();
		// A project stored with null schemes yields no issue-type error here; the project-level
		// check reports that project instead.
		if (entry.getValue() == null) {
			return result;
		}

		// The issue type counts as configured when any non-null scheme of the project maps it;
		// otherwise exactly one error pair is produced for this type and project.
		boolean hasConfig = false;
		for (SchemeConfig projectScheme : entry.getValue()) {
			if (projectScheme != null && projectScheme.getIssueTypes() != null
					&& projectScheme.getIssueTypes().length > 0) {

				if (this.isIssyeTypeDefined(issueTypeId,
						projectScheme.getIssueTypes())) {
					hasConfig = true;
				}
			}
		}
		if (!hasConfig) {

			// Looks up the issue type name and project name by id, so both must exist for the
			// message to be built.
			PairStruct errorMsg = PairStruct.create(i18n.getText(
					CONST_ISSUE_LEVEL_KEY_MSG),
					MessageFormat
							.format(i18n.getText(CONST_ISSUE_LEVEL_DESC_MSG),
									ComponentAccessor.getConstantsManager()
											.getIssueType(issueTypeId)
											.getName(),
									ComponentAccessor.getProjectManager()
											.getProjectObj(entry.getKey())
											.getName()));
			if (!result.contains(errorMsg)) {
				result.add(errorMsg);
			}
		}

		return result;
	}

	/**
	 * Exact string comparison between the issue type id and each mapping id; an empty mapping
	 * array gives false.
	 */
	private boolean isIssyeTypeDefined(final String issueTypeId,
			final IssueTypeMapping[] issueTypes) {
		for (IssueTypeMapping issueTypeMapping : issueTypes) {
			if (issueTypeId.equals(issueTypeMapping.getId())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns distinct issue type ids in first-seen order; the contains check makes this quadratic
	 * in the number of issues.
	 */
	private List<String> loadIssueTypeIds(final List<Issue> selectedIssues) {
		List<String> result = new ArrayList<>();
		for (Issue issue : selectedIssues) {
			if (!result.contains(issue.getIssueTypeId())) {
				result.add(issue.getIssueTypeId());
			}
		}
		return result;
	}

	/**
	 * @param remoteUser
	 * @param projectIds
	 * @param prjectSchemes
	 * @return
	 */
	private List<PairStruct> verifyUserProjectPermissions(final String remoteUser,
			final List<Long> projectIds,
			final java.util.Map<Long, List<SchemeConfig>> prjectSchemes) {
		// One error per project that has no schemes, or whose schemes match the user by neither
		// role nor group; each error carries the project name.
		List<PairStruct> result = new ArrayList<>();
		for (Long projectId : projectIds) {
			Project project = ComponentAccessor.getProjectManager()
					.getProjectObj(projectId);
			List<SchemeConfig> projectSchemes = prjectSchemes.get(projectId);
			if (projectSchemes == null
					|| projectSchemes.isEmpty()
					|| !(this.isUserRoleEnabledForProject(project, remoteUser,
							projectSchemes) || this
								.isUserGroupEnabledForProject(project,
										remoteUser, projectSchemes))) {
				result.add(PairStruct.create(
						i18n.getText(CONST_PROJECT_LEVEL_KEY_MSG),
						MessageFormat.format(
								i18n.getText(CONST_PROJECT_LEVEL_DESC_MSG),
								project.getName())));
			}
		}

		return result;
	}

	/**
	 * @param selectedIssues
	 * @return
	 */
	private List<Long> getAllProjectsFromSelectedIssues(final List<Issue> selectedIssues) {
		// Returns distinct project ids in first-seen order; a single-element list sends
		// getCommonTemplates down the single-project path.
		List<Long> projectIds = new ArrayList<Long>();
		for (Issue issue : selectedIssues) {
			if (!projectIds.contains(issue.getProjectId())) {
				projectIds.add(issue.getProjectId());
			}
		}
		return projectIds;
	}

	/**
	 * Load the templates the user can use to export a set of issues.
	 * 
	 * @param username
	 * @param issues
	 * @param scope
	 * @return
	 */
	@Override
	public List<XporterTemplate> getTemplateFiles(final String username, final List<Issue> issues,
			final TemplateScopes scope) {
		// Empty or null input gives an empty list. Otherwise the template ids valid for every
		// selected issue type and project are computed, and only those ids are handed to the
		// template manager together with the scope.
		List<XporterTemplate> result = new ArrayList<>(0);
		HashMap<Long, List<Integer>> mapping = new HashMap<>();

		if (issues == null || issues.isEmpty()) {
			return result;
		}
		List<String> issueTypeIds = this.loadIssueTypeIds(issues);
		List<Long> projectIds = this.getAllProjectsFromSelectedIssues(issues);
		List<Integer> resultMapping = this.getCommonTemplates(username,
				projectIds, issueTypeIds);
		if (!resultMapping.isEmpty()) {
			result = this.templatemanager.getTemplateById(resultMapping, scope);
		} else {
			result = new ArrayList<XporterTemplate>(0);
		}
		return result;
	}

	/**
	 * @param username
	 * @param projectIds
	 * @param issueTypeIds
	 * @return
	 */
	private List<Integer> getCommonTemplates(final String username, final List<Long> projectIds,
			final List<String> issueTypeIds) {
		List<Integer> resultMapping;
		// With exactly one project the issue-type intersection alone decides; with several, each
		// project's result is intersected again across projects.
		if (projectIds.size() == 1) {
			resultMapping = this.getTemplatesFromSingleProject(username,
					projectIds.get(0), issueTypeIds);
		} else {
			// Export on multiple projects
			resultMapping = this.getTemplatesFromMultipleProjects(username,
					projectIds, issueTypeIds);
		}
		return resultMapping;
	}

	/**
	 * Load all available template from an specific project and issue type.
	 * 
	 * @param username
	 * @param projectId
	 * @param issueTypeIds
	 * @return
	 */
	private List<Integer> getTemplatesFromSingleProject(final String username, final Long projectId,
			final List<String> issueTypeIds) {
		// Only schemes matching the user by role or group contribute templates; a project with no
		// scheme ids yields no schemes, because filterValidSchemeByUser turns null into an empty
		// list.
		List<SchemeConfig> schemesConfig = this.filterValidSchemeByUser(
				username, ComponentAccessor.getProjectManager()
						.getProjectObj(projectId), this
						.getProjectSchemeConfig(projectId));

		Map<String, List<Integer>> mergedTemplatesbyIssueType = new HashMap<>();
		// Builds, per issue type, the concatenated template ids from every user scheme that maps
		// it. Issue types mapped by no scheme get no entry and therefore do not constrain the
		// intersection below.
		for (String issueTypeId : issueTypeIds) {
			for (SchemeConfig schemeConfig : schemesConfig) {
				if (schemeConfig.getIssueTypes() != null) {
					List<IssueTypeMapping> issueTypeMappings = Arrays
							.asList(schemeConfig.getIssueTypes());
					for (IssueTypeMapping issueTypeMapping : issueTypeMappings) {
						if (issueTypeMapping.getId().equals(issueTypeId)) {
							if (mergedTemplatesbyIssueType.get(issueTypeId) == null) {
								mergedTemplatesbyIssueType.put(issueTypeId,
										new ArrayList<Integer>());
								mergedTemplatesbyIssueType
										.get(issueTypeId)
										.addAll(Arrays
												.asList(issueTypeMapping
														.getTemplates()));
							} else {
								mergedTemplatesbyIssueType
										.get(issueTypeId)
										.addAll(Arrays
												.asList(issueTypeMapping
														.getTemplates()));
							}
						}
					}
				}
			}
		}
		// Duplicates within each issue type are removed, then the lists are intersected. Example:
		// BUG maps to [1, 2, 2] and TASK to [2, 3], giving [1, 2] and [2, 3], whose intersection
		// is [2].
		List<Integer[]> unifiedMergedConfig = this
				.unifyIssueTypeMapping(mergedTemplatesbyIssueType);

		return this.generateCommomMappings(unifiedMergedConfig);
	}

	/**
	 * @param mergedTemplatesbyIssueType
	 * @return
	 */
	private List<Integer[]> unifyIssueTypeMapping(
			final Map<String, List<Integer>> mergedTemplatesbyIssueType) {
		// The order of the produced arrays follows the HashMap's iteration order, which decides
		// which issue type becomes the pilot and thus the order of the final ids.
		List<Integer[]> result = new ArrayList<>();
		for (Map.Entry<String, List<Integer>> issueTypeConfig : mergedTemplatesbyIssueType
				.entrySet()) {
			List<Integer> issueTypeTemplateList = new ArrayList<>(0);

			for (Integer templateId : issueTypeConfig.getValue()) {
				if (!issueTypeTemplateList.contains(templateId)) {
					issueTypeTemplateList.add(templateId);
				}
			}
			result.add(issueTypeTemplateList.toArray(new Integer[issueTypeTemplateList
					.size()]));
		}

		return result;
	}

	/**
	 * Load all available templates for these projecgs and issue.
	 * 
	 * @param username
	 * @param projectIds
	 * @param issueTypeIds
	 * @return
	 */
	private List<Integer> getTemplatesFromMultipleProjects(final String username,
			final List<Long> projectIds, final List<String> issueTypeIds) {
		// Each project contributes its own issue-type intersection, and these are intersected
		// again. Example: P1 gives [2, 5] and P2 gives [5], so only [5] survives; a project that
		// gives nothing empties the result.
		List<Integer[]> mappings = new ArrayList<>();
		for (Long projectId : projectIds) {
			List<Integer> projecttemplates = this.getTemplatesFromSingleProject(
					username, projectId, issueTypeIds);

			mappings.add(projecttemplates.toArray(new Integer[projecttemplates
					.size()]));

		}
		return this.generateCommomMappings(mappings);

	}

	/**
	 * Keep only the templates of the first mapping that are present in all the other mappings.
	 * 
	 * @param mappings
	 * @return
	 */
	private List<Integer> generateCommomMappings(final List<Integer[]> mappings) {
		// Removes the first mapping from the passed list and uses it as the pilot, so the caller's
		// list is changed; both callers pass lists built just for this call. An empty list gives
		// an empty result, and a single mapping is returned as it is.
		Integer[] pilot = mappings.isEmpty() ? new Integer[0] : mappings.get(0);
		if (!mappings.isEmpty()) {
			mappings.remove(0);
		}
		List<Integer> resultMapping = new ArrayList<>();
		boolean allHaveTemplate;
		// A pilot id survives only if every remaining mapping contains it; the result keeps the
		// pilot's order and any duplicates the pilot already has.
		for (Integer currentTemplate : pilot) {
			allHaveTemplate = true;
			for (Integer[] currTemplateMapping : mappings) {
				List<Integer> templates = Arrays.asList(currTemplateMapping);
				if (!templates.contains(currentTemplate)) {
					allHaveTemplate = false;
					break;
				}
			}
			if (allHaveTemplate) {
				resultMapping.add(currentTemplate);
			}
		}
		return resultMapping;
	}
}
