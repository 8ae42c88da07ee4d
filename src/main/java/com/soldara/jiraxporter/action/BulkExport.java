/*
 * Backs the web action that picks a set of issues for a multi-issue document export and starts
 * that export as a background task. The issues come from a JQL string in the request parameter
 * xporterjql or, when that is absent or blank, from the issues selected in the session's bulk-edit
 * bean. The constructor reads settings that cap the issue count and the number of concurrent
 * exports, and every do* entry point first sends anonymous users to the login page. doPerform
 * joins the selected keys, reads the format, template and page-break parameters, and hands a
 * BulkExportProcess to the shared BulkExportManager, returning "started" with the new process ID.
 */
package com.soldara.jiraxporter.action;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.URLCodec;
import com.atlassian.jira.web.action.IssueActionSupport;
import com.atlassian.jira.web.bean.BulkEditBean;
import com.atlassian.jira.web.bean.BulkEditBeanSessionHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.soldara.jiraxporter.ao.entity.XporterSetting;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.ao.service.XporterSettingsAOService;
import com.soldara.jiraxporter.commons.document.builder.api.format.BulkExportBreakPagesOptions;
import com.soldara.jiraxporter.commons.document.builder.api.format.OutputFormatType;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.XporterExecutionContext;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.component.bulkexport.BulkExportManager;
import com.soldara.jiraxporter.component.bulkexport.BulkExportProcess;
import com.soldara.jiraxporter.component.service.XporterService;
import com.soldara.jiraxporter.manager.PermissionManager;
import com.soldara.jiraxporter.servlet.IssueExportServlet;
import com.soldara.jiraxporter.utils.LicenseManager;
import com.soldara.jiraxporter.utils.PairStruct;
import com.soldara.jiraxporter.utils.TemplateScopes;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;
import com.soldara.jiraxporter.utils.XporterUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import webwork.action.ActionContext;

public class BulkExport extends IssueActionSupport {

	public static final String BREAK_PAGE_OFF = "off";
	public static final String BREAK_PAGE_ON = "on";

	public static final String FILE_NAME = "issues";

	private static final long serialVersionUID = 4666591761118718762L;

	private static final Logger logger = Logger.getLogger(BulkExport.class);
	public static final String REFERER = "referer";
	/**
	 * Sentinel query that is replaced by an empty string before parsing, in both getSelectedIssues
	 * and getSelectedCount.
	 */
	public static final String JQL_EMPTY = "xporteremptyjql";

	private String jqlQuery = "";
	private String referer = "";
	private String singleMode = "";
	private String filterName = "";

	private final JiraAuthenticationContext authenticationContext;

	private final SearchService searchService;
	private final XporterService xporterService;
	private XporterSettingsAOService xporterSettingsService;

	private PermissionManager xporterPermissionManager;

	/**
	 * Cache of the last JQL search. setJqlQuery clears it when a different non-null query arrives,
	 * so repeated getter calls from the view do not search again.
	 */
	private List<Issue> jqlIssues;
	/**
	 * Zero means no limit; see getSelectedIssuesNumberBelowLimit.
	 */
	private final int bulkExportIssuesLimit;
	private String startDate;
	/**
	 * Set only by doPerform once a process has been created; null before that.
	 */
	private String bulkExportId;
	/**
	 * Zero means no limit; loaded with a default of 10.
	 */
	private int bulkExportSimultaneousRequests;
	/**
	 * The constructor overwrites this initial value with the admin-configured break option.
	 */
	private String bulkBreakOption = BulkExportBreakPagesOptions.Default.getValue();
	private String action = "";
	
	/**
	 * Passed into the export parameters by doPerform; only setFromIssueNavigator changes it.
	 */
	private boolean bulkMode = true; 
	
	private String fromIssueNavigator = "true";
	
	public BulkExport(final SearchService searchService,
					  final JiraAuthenticationContext authenticationContext,
					  final XporterService xporterService,
					  final XporterSettingsAOService xporterSettingsService,
					  final PermissionManager xporterPermissionManager) {

		this.searchService = searchService;
		this.authenticationContext = authenticationContext;
		this.xporterService = xporterService;
		// Must be assigned before the loaders below run, because loadBulkExportIssuesLimit and
		// loadBulkExportSimultaneousRequests read it.
		this.xporterSettingsService = xporterSettingsService;
		this.bulkExportIssuesLimit = loadBulkExportIssuesLimit();
		this.startDate = getBulkExportStartDate();
		this.bulkExportSimultaneousRequests = loadBulkExportSimultaneousRequests();
		this.bulkBreakOption = getBreakIssues();
		this.xporterPermissionManager = xporterPermissionManager;
	}

	public String doExecute() throws Exception {
		// hasPermissions returns null for a logged-in user and a redirect result otherwise, so a
		// non-null value is returned unchanged.
		action = hasPermissions();
		if (null != action) {
			return action;
		}

		logger.debug("doExecute() invoked");

		return "success";
	}

	public String doDetails() throws Exception {
		action = hasPermissions();
		if (null != action) {
			return action;
		}

		logger.debug("doDetails() invoked");

		return "input";
	}

	public String doDetailsValidation() throws Exception {
		action = hasPermissions();
		if (null != action) {
			return action;
		}
		logger.debug("doDetailsValidation() invoked");
		return "input";
	}
	
	/**
	 * Calls getFromSession reflectively as a static method with no target object. If that fails
	 * for any reason, the catch fetches the helper component and calls the method on that instance
	 * instead. doPerform treats a null result as an expired session.
	 */
	BulkEditBean getBulkEditBean() {
		try {
			return (BulkEditBean) BulkEditBeanSessionHelper.class.getDeclaredMethod("getFromSession").invoke(null);
		} catch (Exception e) {
			BulkEditBean b = ((BulkEditBeanSessionHelper) ComponentAccessor.getComponentOfType( BulkEditBeanSessionHelper.class )).getFromSession();
			return b;
		}
		
	}

	@RequiresXsrfCheck
	public String doPerform() throws Exception {
		action = hasPermissions();
		if (null != action) {
			return action;
		}

		// Runs before any issue is loaded, so a refused request performs no search.
		if (!getSimultaneousRequestsBelowLimit()) {
			logger.info("Maximum Simultaneous limit exceeded");
			addErrorMessage(getText("jiraxporter.user.bulkexport.message.maxRequestExceeded"));
			return "error";
		}
		logger.debug("doPerform() begin.");
		applyJql();
		applyFilterName();
		// Without a JQL string the issues can only come from the session bean, so a missing bean
		// is reported as a timeout.
		if (jqlQuery == null || (jqlQuery != null && "".equals(jqlQuery.trim()))) {
			if (getBulkEditBean() == null) {
				addErrorMessage(getText("jiraxporter.user.bulkexport.message.timeout"));
				return "error";
			}
		}

		try {
			// This also enforces the issue limit: over the limit the list comes back empty and the
			// request ends with the empty-list message.
			List<Issue> issuesToExport = getSelectedIssues();
			if (issuesToExport == null || issuesToExport.isEmpty()) {
				addErrorMessage(getText("jiraxporter.user.bulkexport.message.emptyList"));
				return "error";
			}

			// Keys are joined with ";" and no trailing separator; for example, issues ABC-1 and
			// ABC-2 give "ABC-1;ABC-2".
			StringBuffer sb = new StringBuffer();
			boolean isTheFirst = true;
			for (Issue issue : issuesToExport) {
				if (isTheFirst) {
					isTheFirst = false;
				} else {
					sb.append(";");
				}
				sb.append(issue.getKey());
			}

			// Reads only the first value of the parameter. A missing fileType or template
			// parameter throws here and ends in the system-error branch below.
			String fileType = ((String[]) ActionContext.getParameters().get("fileType"))[0];

			String template = ((String[]) ActionContext.getParameters().get("template"))[0];

			boolean breakIssues = false;

			// An absent breaktype, or "never" in any case, leaves breakIssues false; any other
			// value turns breaking on. For example, "NEVER" gives false and "page" gives true.
			if (ActionContext.getParameters().get("breaktype") != null) {
				String breakIssuesTempValue = ((String[]) ActionContext.getParameters().get("breaktype"))[0];
				breakIssues = !"never".equalsIgnoreCase(breakIssuesTempValue);
			}

			// breakType keeps the raw parameter only when breaking is on. A null value later
			// selects BulkExportBreakPagesOptions.Default.
			String breakType = null;
			if (breakIssues && ActionContext.getParameters().get("breaktype") != null) {
				breakType = ((String[]) ActionContext.getParameters().get("breaktype"))[0];
			}

			String fileName = null;
			boolean isToLoadConfigFromSettings = false;

			// In single mode the file is named after the first issue key and the attachment flag
			// comes from stored configuration. Otherwise the file is named "issues" and
			// attachments are passed as "false".
			if ("true".equalsIgnoreCase(singleMode)) {
				fileName = issuesToExport.get(0).getKey();
				isToLoadConfigFromSettings = true;
			} else {
				fileName = FILE_NAME;
			}

			final XporterDocGenParameters xporterDocGenParameters = new XporterDocGenParameters(
				sb.toString(), template, fileType, breakIssues, breakType, jqlQuery,
				filterName,	null, (isToLoadConfigFromSettings ? loadExportAttachmentsConfiguration() : "false"), isBulkMode(), fileName, IssueExportServlet.extractCookie(ActionContext.getRequest()));

			// A fresh UUID identifies the progress record for this run.
			final ExportProgressInfo epi = new ExportProgressInfo(XporterUtils.generateUUID());
			final BulkExportProcess process = new BulkExportProcess(xporterService, xporterDocGenParameters,
					ProcessParameters.create(
							XporterExecutionContext.MULTI_ISSUE, breakType != null ? BulkExportBreakPagesOptions.get(breakType) : BulkExportBreakPagesOptions.Default, epi));
			// Exposed through getBulkExportId once the process exists.
			bulkExportId = process.getProcessId();
			logger.info("Creating bulk export request with ID " + bulkExportId);
			// The task is registered with the shared manager before startTask is called.
			BulkExportManager.getInstance().addUndergoingTask(process);
			process.startTask();
		} catch (Exception e) {
			logger.error("Error while performing BulkExportOperation", e);
			addErrorMessage(getText("jiraxporter.user.bulkexport.message.systemError"));
			return "error";
		} finally {

			logger.debug("doPerform() end.");
		}

		return "started";
	}

	private void applyJql() {
		try {
			// Any failure, including an absent parameter, lands in the catch and stores null. A
			// present but empty value is stored as "".
			String newJQL = new String(((String[]) ActionContext.getParameters().get("xporterjql"))[0]);
			logger.debug("Apply JQl: " + newJQL);
			setJqlQuery(newJQL);
		} catch (Exception e) {
			logger.info("JQL parameter is not on request path.");
			// Storing null keeps jqlIssues, because setJqlQuery clears the cache only for non-null
			// queries.
			setJqlQuery(null);
		}
	}
	
	private void applyFilterName() {
		String newFilterName;
		try {
			// Takes the first value, or the second when the first is empty and a second exists;
			// for example, ["", "My filter"] gives "My filter".
			String filterNameInfo[] = (String[]) ActionContext.getParameters().get("xporterfiltername");
			if (null != filterNameInfo[0]) {
				newFilterName = new String(filterNameInfo[0]);
				if (newFilterName.isEmpty() && filterNameInfo.length > 1) {
					if (null != filterNameInfo[1]) newFilterName = filterNameInfo[1];
				}
				logger.debug("Apply FilterName:" + newFilterName);
				// A value is assigned only while the stored name is the empty string, so the first
				// non-empty name is kept by later calls. The absent-parameter path below stores
				// null instead.
				if (null != filterName && filterName.isEmpty()) {
				  setFilterName(newFilterName);
				}
			}
		} catch (Exception e) {
			logger.info("JQL parameter is not on request path.");
			setFilterName(null);
		}
	}

	/**
	 * When all projects and users are enabled, bulk mode returns the bulk-export template list and
	 * single mode asks SelectTemplate for templates matching the first selected issue. Otherwise
	 * the permission manager filters templates by remote user, the selected issues and the scope
	 * chosen from singleMode. The elapsed milliseconds are logged in finally, on every path.
	 */
	public List<XporterTemplate> getTemplateFiles() {
		final long time = System.currentTimeMillis();

		SelectTemplate selectTemplate = new SelectTemplate(
				StaticAccessor.getDocumentFormatManager(),
				xporterPermissionManager);

		TemplateScopes ts = ("true".equalsIgnoreCase(singleMode)) ? TemplateScopes.SINGLE_EXPORT
				: TemplateScopes.BULK_EXPORT;

		try {
			if (this.xporterPermissionManager.isAllProjectAndUsersEnabled()) {
				if (!"true".equalsIgnoreCase(singleMode)) {
					return xporterPermissionManager.getTemplatesBulkExport();
				} else {
					return selectTemplate.getTemplateFiles(ActionContext
							.getRequest().getRemoteUser(), this
							.getSelectedIssues().get(0));
				}

			} else {
				return this.xporterPermissionManager
						.getTemplateFiles(ActionContext.getRequest()
										  .getRemoteUser(), this.getSelectedIssues(), ts);
			}
		} finally {
			logger.debug("Profiling (getTemplateFiles): "
					+ (System.currentTimeMillis() - time));
		}
	}

	/**
	 * Runs the permission validation itself. getPermissionErrors repeats the same call, so a view
	 * that uses both validates twice.
	 */
	public boolean getExistsPermissionErrors() {
		List<PairStruct> result = this.xporterPermissionManager.validatePermissions(
				ActionContext.getRequest().getRemoteUser(),
				this.getSelectedIssues());
		return (result != null && !result.isEmpty());
	}

	public List<PairStruct> getPermissionErrors() {
		return this.xporterPermissionManager.validatePermissions(
				ActionContext.getRequest().getRemoteUser(),
				this.getSelectedIssues());
	}

	/**
	 * Returns true as soon as a non-blank JQL parameter is present; only without one does the
	 * result depend on the session bean.
	 */
	public boolean getExistsBulkEditBean() {
		applyJql();
		applyFilterName();
		if (jqlQuery != null && !"".equals(jqlQuery.trim())) {
			return true;
		}

		return getBulkEditBean() != null;
	}

	public boolean getEmptyTemplates() {
		return this.getTemplateFiles().size() == 0;
	}

	/**
	 * Over the limit, an empty list is returned rather than a truncated one, so callers see no
	 * issues at all.
	 */
	public List<Issue> getSelectedIssues() {
		List<Issue> issuesToExport = new ArrayList<Issue>();
		if (!getSelectedIssuesNumberBelowLimit()) {
			return issuesToExport;
		} else {
			applyJql();
			applyFilterName();
			logger.debug("getSelectedIssue -> JQL: " + jqlQuery);
			// JQL results are cached in jqlIssues until setJqlQuery receives a different query. If
			// parsing or the search fails the cache stays null and an empty list is returned.
			if (jqlQuery != null && !"".equals(jqlQuery)) {
				if (jqlIssues == null) {
					logger.debug("getSelectedIssue -> Loading issue using JQL:  "
							+ (JQL_EMPTY.equals(jqlQuery) ? "" : jqlQuery));
					SearchService.ParseResult parseResult = searchService
							.parseQuery(authenticationContext.getLoggedInUser(),
									JQL_EMPTY.equals(jqlQuery) ? "": jqlQuery);
	
					if (parseResult.isValid()) {
						try {
							SearchResults results = searchService
									.search(authenticationContext
											.getLoggedInUser(), parseResult
											.getQuery(), PagerFilter
											.getUnlimitedFilter());
							jqlIssues = results.getIssues();
							logger.debug(results.getIssues().size()
									+ " issues found by jql query.");
						} catch (SearchException e) {
							logger.error("Error running search", e);
						}
					} else {
						logger.warn("Error parsing jqlQuery: "
								+ parseResult.getErrors());
					}
				}
				if (jqlIssues != null) {
					issuesToExport = jqlIssues;
				}
			} else {
				// Keeps the issues from the search result that are also selected, in search order;
				// for example, search [A, B, C] with selection {C, A} gives [A, C].
				BulkEditBean bulkEditBean = getBulkEditBean();
	
				List<Issue> allIssues = bulkEditBean
						.getIssuesFromSearchRequest();
				List<Issue> selectedIssues = bulkEditBean.getSelectedIssues();
	
				for (Issue issue : allIssues) {
					if (selectedIssues.contains(issue)) {
						issuesToExport.add(issue);
					}
				}
			}
			logger.debug(issuesToExport.size() + " issues found to export");
		}
		return issuesToExport;
	}

	/**
	 * On the JQL path the total of an unlimited search is returned directly and is not stored in
	 * jqlIssues. A parse or search failure falls through and returns 0.
	 */
	private int getSelectedCount() {
		logger.info("getSelectedCount started.");
		List<Issue> issuesToExport = new ArrayList<Issue>();
		if (jqlQuery != null && !"".equals(jqlQuery)) {
			logger.debug("getting issues by JQL");
			if (jqlIssues == null) {
				SearchService.ParseResult parseResult = searchService
						.parseQuery(authenticationContext.getLoggedInUser(),
								JQL_EMPTY.equals(jqlQuery) ? "": jqlQuery);

				if (parseResult.isValid()) {
					try {
						logger.debug("Before execute JQL.");
						SearchResults results = searchService
								.search(authenticationContext
										.getLoggedInUser(), parseResult
										.getQuery(), PagerFilter
										.getUnlimitedFilter());
						logger.debug("After execute JQL. -> " + results.getTotal());
						logger.debug("getSelectedCount finish.");
						return results.getTotal();
					} catch (SearchException e) {
						logger.error("Error running search", e);
					}
				} else {
					logger.warn("Error parsing jqlQuery: "
							+ parseResult.getErrors());
				}
			}
		} else {
			BulkEditBean bulkEditBean = getBulkEditBean();

			List<Issue> allIssues = bulkEditBean
					.getIssuesFromSearchRequest();
			List<Issue> selectedIssues = bulkEditBean.getSelectedIssues();

			for (Issue issue : allIssues) {
				if (selectedIssues.contains(issue)) {
					issuesToExport.add(issue);
				}
			}
		}
		logger.debug(issuesToExport.size() + " issues found to export");
		logger.debug("getSelectedCount finish.");
		return issuesToExport.size();

	}

	public boolean getLicenseValid() {				
		return LicenseManager.getInstance().isLicenseKeyValidOrCommercialExpiredLicense();
	}

	/**
	 * With a limit of 100, 100 selected issues give true and 101 give false.
	 */
	public boolean getSelectedIssuesNumberBelowLimit() {
		if (bulkExportIssuesLimit == 0) {
			return true;
		}
		return getSelectedCount() <= bulkExportIssuesLimit;
	}
	
	/**
	 * A configured value of zero means unlimited. Otherwise a new export is allowed only while
	 * fewer tasks are running than the setting; for example, a limit of 10 with 10 running gives
	 * false.
	 */
	public boolean getSimultaneousRequestsBelowLimit() {
		
		if (bulkExportSimultaneousRequests == 0) {
			return true;
		}
		
		if (BulkExportManager.getInstance().getNumberOfTasksInProgress() == 0) {
			return true;
		}
		
		int current = BulkExportManager.getInstance().getNumberOfTasksInProgress();
		
		return (current < bulkExportSimultaneousRequests);
	}

	/**
	 * A missing setting, a null value or unparseable text all yield 0, which turns the issue limit
	 * off.
	 */
	public int loadBulkExportIssuesLimit() {
		XporterSetting issuesLimit = xporterSettingsService
				.getByKey("BULK_EXPORT_ISSUES_LIMIT");
		
		if (issuesLimit != null && issuesLimit.getSettingValue() != null) {
			try {
				return Integer.parseInt(issuesLimit.getSettingValue());
			} catch (Exception e) {
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Converts the current instant to the logged-in user's time zone, then turns its local fields
	 * into a Date in the JVM default zone. Because SimpleDateFormat formats in that same default
	 * zone, the text shows the user's wall-clock time as "dd-MM-yyyy HH:mm:ss".
	 */
	public static String getBulkExportStartDate() {
		TimeZoneManager timeZoneManager = (TimeZoneManager) ComponentAccessor.getComponentOfType(TimeZoneManager.class);

		DateTime userDateTime = new DateTime(System.currentTimeMillis(),
				DateTimeZone.forID(timeZoneManager.getLoggedInUserTimeZone()
						.getID()));

		Date userDate = userDateTime.toLocalDateTime().toDate();

		SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String strDate = sdfDate.format(userDate);

		return strDate;
	}

	/**
	 * Defaults to 10 when the setting is missing or unparseable. A stored 0 removes the limit in
	 * getSimultaneousRequestsBelowLimit.
	 */
	public int loadBulkExportSimultaneousRequests() {
		XporterSetting reqs = xporterSettingsService.getByKey("BULK_EXPORT_SIMULTANEOUS_REQUESTS");
		
		if (reqs != null && reqs.getSettingValue() != null) {
			try {
				return Integer.parseInt(reqs.getSettingValue());
			} catch (Exception e) {
				return 10;
			}
		} else {
			return 10;
		}
	}

	/**
	 * Returns null for a logged-in user, which callers treat as leave to continue. Anonymous users
	 * get a login redirect that sends them back to the current URL.
	 */
	private String hasPermissions() throws UnsupportedEncodingException {
		ApplicationUser user = getLoggedInUser();

		if (user == null) {
			String uri = getFWDRequestURI();
			return getRedirect("/login.jsp?permissionViolation=true&os_destination="
					+ uri);
		}

		return null;
	}

	/**
	 * The servlet path and query string are URL-encoded as a whole, so the "?" and "=" characters
	 * stay inside the single os_destination value.
	 */
	private String getFWDRequestURI() throws UnsupportedEncodingException {
		String uri = request.getServletPath();
		if (request.getQueryString() != null)
			uri += "?" + request.getQueryString();
		return URLCodec.encode(uri);
	}

	public String getDefaultTemplate() {
		return XporterAdmin.getDefaultTemplate();
	}

	public String getDefaultOutputFormat() {
		return XporterAdmin.getDefaultOutputFormat();
	}

	public List<OutputFormatType> getSelectedOutputFormats() {
		return XporterAdmin.getSelectedOutputFormats();
	}

	public String getBreakIssues() {
		return XporterAdmin.loadBulkExportBreakPages();
	}

	public String getJqlQuery() {
		return jqlQuery;
	}

	public String getFilterName() {
		return filterName;
	}
	
	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	/**
	 * The comparison ignores case, so "project = A" followed by "PROJECT = A" keeps the cached
	 * results. A null query never clears the cache.
	 */
	public void setJqlQuery(String jqlQuery) {

		if (jqlQuery != null) {
			if (jqlQuery != null && !jqlQuery.equalsIgnoreCase(this.jqlQuery)) {
				jqlIssues = null;
			}
		}

		this.jqlQuery = jqlQuery;
	}

	public String getReferer() {
		return referer;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	public List<Issue> getJqlIssues() {
		return jqlIssues;
	}

	/**
	 * True whenever the xporterjql parameter exists, even with an empty value, since applyJql
	 * stores null only when reading it fails.
	 */
	public boolean getExistsJqlQuery() {
		applyJql();

		return this.getJqlQuery() != null;
	}

	public boolean getExistsFilterName() {
		applyFilterName();

		return (this.getFilterName() != null);
	}

	/**
	 * Java-escapes the string, then turns each escaped double quote back into a plain quote.
	 * Quotes therefore stay unescaped, while backslashes, newlines and similar characters remain
	 * escaped.
	 */
	private String escapeJql(String jql) {
		String result = StringEscapeUtils.escapeJava(jql);
		return result.replaceAll("\\\\\"", "\"");
	}

	public int getBulkExportIssuesLimit() {
		return bulkExportIssuesLimit;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getBulkExportId() {
		return bulkExportId;
	}

	public int getBulkExportSimultaneousRequests() {
		return bulkExportSimultaneousRequests;
	}

	public String getBulkBreakOption() {
		return bulkBreakOption;
	}

	public void setBulkBreakOption(String bulkBreakOption) {
		this.bulkBreakOption = bulkBreakOption;
	}

	/**
	 * Collects the distinct projects of the selected issues in first-seen order, using the list's
	 * equality-based contains.
	 */
	private List<Project > getAllProjectFromIssueList() {
		List<Project> projectList = new ArrayList<Project>();

		for (Issue issue : this.getSelectedIssues()) {
			if (!projectList.contains(issue.getProjectObject())) {
				projectList.add(issue.getProjectObject());
			}
		}
		return projectList;
	}

	public String getSingleMode() {
		return singleMode;
	}

	public void setSingleMode(String singleMode) {
		this.singleMode = singleMode;
	}

	public boolean isBulkMode() {
		return bulkMode;
	}

	/**
	 * Returns the stored text unchanged, or "false" when the setting or its value is missing.
	 */
	public String loadExportAttachmentsConfiguration() {
		XporterSetting exportAttachs = xporterSettingsService
				.getByKey("EXPORT_ATTACHMENTS");
		
		if (exportAttachs != null && exportAttachs.getSettingValue() != null) {
			return exportAttachs.getSettingValue();
		} else {
			return "false";
		}
	}

	public String getFromIssueNavigator() {
		return fromIssueNavigator;
	}

	/**
	 * bulkMode becomes false only for a non-null, non-empty value other than "true" in any case,
	 * such as "false" or "no". Null, "" and "TRUE" keep bulk mode on. The raw value is stored
	 * either way.
	 */
	public void setFromIssueNavigator(String fromIssueNavigator) {
		if (fromIssueNavigator != null && 
				((fromIssueNavigator == null) || 
						(!fromIssueNavigator.isEmpty() && !"true".equalsIgnoreCase(fromIssueNavigator)))) {
			this.bulkMode = false;
		} else {
			this.bulkMode = true;
		}
		
		this.fromIssueNavigator = fromIssueNavigator;
	}

}
