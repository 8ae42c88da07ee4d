/*
 * Serves one HTTP endpoint that turns one or more issues into a generated document and streams it
 * back as the response. doPost first settles an authorization value. It then gets the issues
 * either from a JQL search, joining the found keys with semicolons, or straight from the
 * issueKey/issueKeys parameters, and checks their count against the bulk export limit read from
 * the settings service. Next it resolves the template, asks xporterService for the report, builds
 * the download name from the filename parameter or the keys, and writes the bytes through
 * XporterUtils. Each failure on the way ends in a 500 response carrying the exception message.
 */
package com.soldara.jiraxporter.servlet;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.jiraxporter.ao.entity.XporterSetting;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.ao.service.XporterSettingsAOService;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.format.BulkExportBreakPagesOptions;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.XporterExecutionContext;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.component.service.XporterService;
import com.soldara.jiraxporter.component.service.dto.XporterServiceResponse;
import com.soldara.jiraxporter.component.service.exception.NoPermissionsToCreateJiraXporterReport;
import com.soldara.jiraxporter.component.service.exception.UnableToCreateJiraXporterReport;
import com.soldara.jiraxporter.mapping.XporterFieldRetriever;
import com.soldara.jiraxporter.security.AsymmetricCipherImpl;
import com.soldara.jiraxporter.utils.FieldMapper;
import com.soldara.jiraxporter.utils.FieldMapperCache;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;
import com.soldara.jiraxporter.utils.XporterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class IssueExportServlet extends HttpServlet {

    private static final long serialVersionUID = -890684556048098651L;

    private static final Logger LOGGER = Logger.getLogger(IssueExportServlet.class);

    private final XporterService xporterService;
    private final XporterTemplateAOService xporterTemplateAOService;
    private final SearchService searchService;
    private final JiraAuthenticationContext authenticationContext;
    private final SearchProvider searchProvider;
    private final UserManager userManager;
    /**
     * Set only when a JQL request arrives with no logged-in user, to the user returned for a
     * random key; it is later handed to FieldMapper when a filename pattern is mapped.
     */
    private ApplicationUser fakeUser;
    private XporterSettingsAOService xporterSettingsService;
    private final I18nResolver i18n;

    public IssueExportServlet(XporterService xporterService, XporterTemplateAOService xporterTemplateAOService,
            SearchService searchService, JiraAuthenticationContext authenticationContext,
            XporterSettingsAOService xporterSettingsService, I18nResolver i18n, SearchProvider searchProvider,
            UserManager userManager) {
        this.i18n = i18n;
        this.xporterSettingsService = xporterSettingsService;
        this.xporterService = xporterService;
        this.xporterTemplateAOService = xporterTemplateAOService;
        this.searchService = searchService;
        this.authenticationContext = authenticationContext;
        this.searchProvider = searchProvider;
        this.userManager = userManager;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // GET is routed to the same handler, so both verbs accept the same parameters and follow
        // the same steps.
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("Starting the doPost method");
        String issueKey = null;
        String jqlQuery = "";
        Boolean hasJqlStatement = false;
        List<Issue> jqlIssues = null;

        // An explicit Authorization header wins. A Basic value is built from os_username and
        // os_password only when that header is absent and both are non-empty; for example u and p
        // give "Basic " followed by the base64 of "u:p". The value is not checked here; it only
        // travels with the generation parameters.
        String requestAutho = null != request.getHeader("Authorization") ? request.getHeader("Authorization") : "";
        String requestUsername = null != request.getParameter("os_username") ? request.getParameter("os_username") : "";
        String requestPassword = null != request.getParameter("os_password") ? request.getParameter("os_password") : "";
        if ( !requestUsername.isEmpty() && !requestPassword.isEmpty() && requestAutho.isEmpty() )
        {
            requestAutho = "Basic " + AsymmetricCipherImpl.encodeBASE64((requestUsername+":"+requestPassword).getBytes("UTF8")) ;
        }

        jqlQuery = request.getParameter("jql");
        String filterName = request.getParameter("xporterfiltername");

        // A blank or whitespace-only jql takes the same path as a missing one and falls through to
        // the key parameters.
        if(jqlQuery != null && (jqlQuery != null && !"".equals(jqlQuery.trim()))) {
            ApplicationUser user = authenticationContext.getLoggedInUser();

            // The query is escaped first (see escapeJql) and parsed as the current user, who may
            // be null for an anonymous request. An invalid query ends the request with a 500 that
            // carries the parser errors.
            SearchService.ParseResult parseResult = searchService.parseQuery(user, escapeJql(jqlQuery));
            if (!parseResult.isValid()) {
                response.sendError(500, new UnableToCreateJiraXporterReport("Error parsing jqlQuery: " + parseResult.getErrors()).getLocalizedMessage());
                LOGGER.warn("Error parsing jqlQuery: " + parseResult.getErrors());
                return;
            } else {
                hasJqlStatement = true;
            }

            try {
                SearchResults results;
                // With nobody logged in, fakeUser gets the user returned for a random key, while
                // the search itself still runs with the null user.
                if (null == user) {
                    fakeUser = userManager.getUserByKeyEvenWhenUnknown(UUID.randomUUID().toString());
                }
                // The unlimited pager returns every match in one list, so the limit is checked
                // only after the full search has run.
                results = searchService.search(user, parseResult.getQuery(), PagerFilter.getUnlimitedFilter());

                jqlIssues = results.getIssues();
                LOGGER.debug(results.getIssues().size() + " issues found by jql query.");

                // Keys are joined with ';' and no trailing separator, e.g. ABC-1 and ABC-2 give
                // "ABC-1;ABC-2", while zero matches give an empty string. The same separator later
                // decides whether the download is named "issues".
                StringBuffer sb = new StringBuffer();
                boolean isTheFirst = true;
                for (Issue issue : jqlIssues) {
                    if (isTheFirst) {
                        isTheFirst = false;
                    } else {
                        sb.append(";");
                    }
                    sb.append(issue.getKey());
                }

                issueKey = sb.toString();
            } catch (SearchException e) {
                response.sendError(500, e.getLocalizedMessage());
                LOGGER.error("Error running search", e);
                return;
            }
        } else {
            // Without JQL the keys are used as given. issueKey takes precedence and issueKeys is
            // read only when issueKey is absent; either may already hold several ';'-separated
            // keys, and both may be null.
            issueKey = request.getParameter("issueKey");
            if(issueKey == null) {
                issueKey = request.getParameter("issueKeys");
            }
        }
        try {
            // For JQL the actual number of matches is compared with the limit, while for direct
            // keys the check only asks whether at least one issue is allowed. With the setting
            // missing or unparsable the limit is 0, so every direct request and every JQL request
            // with matches is refused, and only a JQL with zero matches passes. Example: limit 50
            // and 51 matches gives the localized above-limit message.
            Integer currentIssueExportLimit = loadBulkExportIssuesLimit();
            Boolean sendIssueLimitException = false;
            if ( hasJqlStatement ) {
                if ( jqlIssues.size() > currentIssueExportLimit ) {
                    sendIssueLimitException = true;
                }
            }
            else if ( 1 > currentIssueExportLimit ) {
                sendIssueLimitException = true;
            }
            if ( sendIssueLimitException ) {
                throw new UnableToCreateJiraXporterReport(
                        i18n.getText("jiraxporter.user.bulkexport.message.selection.abovelimit", currentIssueExportLimit));
            }
        } catch (UnableToCreateJiraXporterReport e1) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, new UnableToCreateJiraXporterReport(e1.getLocalizedMessage().toString()).getLocalizedMessage());
            LOGGER.error(e1.getLocalizedMessage(), e1);
            return;
        }

        String template = request.getParameter("template");
        String outputType = request.getParameter("outputType");
        // Defaults to attachment, so the file is downloaded unless the caller passes another
        // disposition such as inline.
        String disposition = "attachment";
        if(request.getParameter("disposition") != null) {
            disposition = request.getParameter("disposition");
        }

        LOGGER.debug("issueKey:" + issueKey);
        LOGGER.debug("template:" + template);
        LOGGER.debug("outputType:" + outputType);
        LOGGER.debug("disposition:" + disposition);

        boolean isTobreakissues = false;
        // Only the value "on", in any case, turns per-issue page breaking on; any other value or a
        // missing one leaves it off.
        if(request.getParameter("breakissues") != null && "on".equalsIgnoreCase(request.getParameter("breakissues"))) {
            isTobreakissues = true;
        }
        String breakType = request.getParameter("breaktype");
        // Argument order is keys, template, output type, break flag, break type, JQL, filter name,
        // followed by fixed values and the request cookies copied into a list.
        XporterDocGenParameters xporterDocGenParameters = new XporterDocGenParameters(issueKey, template, outputType, isTobreakissues,
                (breakType != null) ? breakType : "", jqlQuery, filterName, null, "false", false, null, extractCookie(request));

        xporterDocGenParameters.setRequestAuthorization(requestAutho);

        try {

            String templateName = template;
            // The template parameter is first tried as a stored template name. When it is found,
            // that entry's file name is used; otherwise the parameter itself serves as the file
            // name, and xporterTemplate stays null when passed to getProperties.
            XporterTemplate xporterTemplate = this.xporterTemplateAOService.getByName(template);
            if (null != xporterTemplate) {
                templateName = xporterTemplate.getFilename();
            }
            xporterDocGenParameters.setTemplate(templateName);
            Map<String, Object> properties = StaticAccessor.getDocumentBuildLookup().getProperties(xporterTemplate);
            ExportProgressInfo epi = new ExportProgressInfo(UUID.randomUUID().toString());
            // Each call gets a fresh progress id, and without a breaktype parameter the page-break
            // option is Never.
            XporterServiceResponse xporterServiceResponse = xporterService.generateReport(xporterDocGenParameters,
                    ProcessParameters.create(XporterExecutionContext.SINGLE_ISSUE, (breakType != null) ? BulkExportBreakPagesOptions.get(breakType) : BulkExportBreakPagesOptions.Never, epi));
            String templateExtension = XporterUtils.getTemplateExtension(templateName);
            // create filename depending on the output type

            String filename = null;
            // A caller-supplied filename may contain field mappings, which are resolved against
            // the issue looked up by issueKey and substituted into the name. If the mapping is
            // interrupted, the error is logged and the raw filename is kept.
            if(request.getParameter("filename") != null) {
                filename = request.getParameter("filename");
                Map<String, Object> fields = new HashMap<String, Object>();
                try {
                    Map<String, XporterFieldRetriever.Mapper> fieldsRetriever = XporterFieldRetriever.getFieldRetriever();
                    List<String> fieldsOnDoc = XporterUtils.getMappingsFromString(filename);
                    FieldMapperCache cache = new FieldMapperCache();
                    fields = FieldMapper.getDefaultMappings(ComponentAccessor.getIssueManager().getIssueByCurrentKey(issueKey), fakeUser, cache,
                            fieldsOnDoc, fieldsRetriever, xporterDocGenParameters, properties);
                    filename = XporterUtils.applyMappingsApi(filename, fields);
                } catch (XporterInterruptException e) {
                    LOGGER.error("Error getting the default mappings or applying them to the document name.", e);
                }
            } else {
                // Without a filename parameter, several keys give "issues" and a single key gives
                // the key itself, e.g. "ABC-1".
                if (issueKey.contains(";")) {
                    filename = "issues";
                } else {
                    filename = issueKey;
                }
            }

            // The template extension is compared with its leading dot. DOCX output from a .docm,
            // .dotx or .dotm template, and XLSX output from a .xlsm template, keep the template's
            // own extension; every other case appends the output type in lower case. Examples:
            // DOCX with report.dotm ends in .dotm, PDF ends in .pdf.
            if ("DOCX".equals(outputType.toUpperCase()) && (".DOCM".equals(templateExtension.toUpperCase()) || ".DOTX".equals(templateExtension.toUpperCase()) || ".DOTM".equals(templateExtension.toUpperCase()))) {
                filename += templateExtension;
            } else if ("XLSX".equals(outputType.toUpperCase()) && ".XLSM".equals(templateExtension.toUpperCase())) {
                filename += templateExtension;
            } else {
                filename += "." + outputType.toLowerCase();
            }

            // write file in servlet response
            XporterUtils doc = new XporterUtils();
            // Report bytes and content type come from the generator, and the disposition chosen
            // above goes into the response along with the name.
            doc.writeResultToResponse(response, xporterServiceResponse.getReport(), xporterServiceResponse.getContentType(), filename, disposition);
        } catch (NoPermissionsToCreateJiraXporterReport ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
            response.sendError(500, ex.getLocalizedMessage().toString());
        } catch (UnableToCreateJiraXporterReport ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
            response.sendError(500, ex.getLocalizedMessage());
        } catch (Exception ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
            response.sendError(500, ex.getLocalizedMessage());
        }
    }

    public static List<Cookie> extractCookie(HttpServletRequest request) {
        List<Cookie> cookies = new ArrayList<Cookie>();
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    /**
     * Reads BULK_EXPORT_ISSUES_LIMIT from the settings. A missing entry, a null value or a value
     * that does not parse as an integer all yield 0.
     */
    public int loadBulkExportIssuesLimit() {
        // Load Bulk Export Issues Limit
        XporterSetting issuesLimit = xporterSettingsService.getByKey("BULK_EXPORT_ISSUES_LIMIT");
        if (issuesLimit != null && issuesLimit.getSettingValue() != null) {
            try {
                return Integer.parseInt(issuesLimit.getSettingValue());
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Java-style escaping doubles backslashes and escapes quotes; the replace then turns each
     * escaped quote back into a plain one, so quotes still delimit JQL strings. Example: summary ~
     * "a\b" becomes summary ~ "a\\b".
     */
    private String escapeJql(String jql) {
        String result = StringEscapeUtils.escapeJava(jql);
        return result.replaceAll("\\\\\"", "\"");
    }
}
