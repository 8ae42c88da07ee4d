/*
 * Starts a background bulk export for the issues of a forest described by the forestSpec
 * parameter, and answers with the id of the started export rather than the document. doPost builds
 * the same authorization value as IssueExportServlet and loads the forest's issues through
 * StructureAccessor. It checks their count against the bulk export limit, resolves the template by
 * its file UID and derives a file name from the forest's name. Everything is then packed into
 * XporterDocGenParameters, a BulkExportProcess is registered with BulkExportManager and started,
 * and its id is written to the response. A load or limit failure ends in a 500 before any process
 * is created.
 */
package com.soldara.jiraxporter.servlet;

import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;
import com.soldara.jiraxporter.ao.entity.XporterSetting;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.ao.service.XporterSettingsAOService;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.commons.document.builder.api.format.BulkExportBreakPagesOptions;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.XporterExecutionContext;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.component.bulkexport.BulkExportManager;
import com.soldara.jiraxporter.component.bulkexport.BulkExportProcess;
import com.soldara.jiraxporter.component.service.XporterService;
import com.soldara.jiraxporter.component.service.exception.UnableToCreateJiraXporterReport;
import com.soldara.jiraxporter.integration.structure.ForestAccessor;
import com.soldara.jiraxporter.integration.structure.StructureAccessor;
import com.soldara.jiraxporter.security.AsymmetricCipherImpl;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class StructureExportServlet extends HttpServlet {

    private static final long serialVersionUID = -890684556048098651L;

    private static final Logger LOGGER = Logger.getLogger(StructureExportServlet.class);

    private final XporterService xporterService;
    private final XporterTemplateAOService xporterTemplateAOService;
    private ApplicationUser fakeUser;
    /**
     * Holds the id of the most recently started export for getBulkExportId; it stays null until a
     * process has been created.
     */
    private String bulkExportId;
    private XporterSettingsAOService xporterSettingsService;
    private final I18nResolver i18n;

    public StructureExportServlet(XporterService xporterService,
            XporterTemplateAOService xporterTemplateAOService,
            XporterSettingsAOService xporterSettingsService, I18nResolver i18n) {
        this.i18n = i18n;
        this.xporterSettingsService = xporterSettingsService;
        this.xporterService = xporterService;
        this.xporterTemplateAOService = xporterTemplateAOService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // GET is routed to the same handler, so both verbs behave identically.
        doPost(req, resp);
    }

    @Override
    protected void doPost(final HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("Starting the doPost method");
        List<Issue> structureIssues = null;

        // Same rule as in IssueExportServlet: a Basic value is built from os_username and
        // os_password only when no Authorization header is sent.
        String requestAutho = null != request.getHeader("Authorization") ? request.getHeader("Authorization") : "";
        String requestUsername = null != request.getParameter("os_username") ? request.getParameter("os_username") : "";
        String requestPassword = null != request.getParameter("os_password") ? request.getParameter("os_password") : "";
        if (!requestUsername.isEmpty() && !requestPassword.isEmpty() && requestAutho.isEmpty()) {
            requestAutho = "Basic " + AsymmetricCipherImpl.encodeBASE64((requestUsername + ":" + requestPassword).getBytes("UTF8"));
        }

        // The spec arrives URL-encoded and is decoded as UTF-8. It is JSON and is parsed again
        // below to find the forest name.
        final String forestSpec = URLDecoder.decode(request.getParameter("forestSpec"), "UTF-8");

        // A blank spec, or isStructurePresent returning false, only logs an error and leaves
        // structureIssues null; the next block turns that null into a 500.
        if (forestSpec != null && !"".equals(forestSpec.trim())) {
            if (StructureAccessor.isStructurePresent()) {
                final ForestAccessor forest = StructureAccessor.getForest(forestSpec);
                structureIssues = forest.loadIssues();
            } else {
                LOGGER.error("Structure is not present.");
            }
        } else {
            LOGGER.error("No forestSpec!");
        }

        try {
            // The limit always applies to the loaded count, so with the setting missing (limit 0)
            // only an empty forest passes. Example: limit 100 and 101 issues gives the localized
            // above-limit message.
            int currentIssueExportLimit = loadBulkExportIssuesLimit();
            if (null == structureIssues) {
                throw new UnableToCreateJiraXporterReport("Unable to load structure issues.");
            }
            Boolean sendIssueLimitException = false;
            if (structureIssues.size() > currentIssueExportLimit) {
                sendIssueLimitException = true;
            }
            if (sendIssueLimitException) {
                throw new UnableToCreateJiraXporterReport(
                        i18n.getText("jiraxporter.user.bulkexport.message.selection.abovelimit",
                                currentIssueExportLimit));
            }
        } catch (UnableToCreateJiraXporterReport e1) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    new UnableToCreateJiraXporterReport(e1.getLocalizedMessage().toString()).getLocalizedMessage());
            LOGGER.error(e1.getLocalizedMessage(), e1);
            return;
        }
        // A missing templateId or outputType is only logged, and the request carries on with the
        // null value.
        final String templateId = request.getParameter("templateId");
        if (null == templateId) {
            LOGGER.error("tempalteId is null");
        }
        final String outputType = request.getParameter("outputType");
        if (null == outputType) {
            LOGGER.error("outputType is null");
        }

        LOGGER.debug("templateId:" + templateId);
        LOGGER.debug("outputType:" + outputType);

        String templateName = templateId;
        // Templates are looked up by file UID here rather than by name; when none matches, the id
        // itself is used as the template name.
        final XporterTemplate xporterTemplate = this.xporterTemplateAOService.getByFileUid(templateId);
        if (null != xporterTemplate) {
            templateName = xporterTemplate.getFilename();
        } else {
            LOGGER.error("couldn't find template with uuid: " + templateId);
        }

        // Defaults to "Structure". A named forest replaces it, while the names "Query" and "Query
        // (+)" keep the default. Any failure while parsing the spec or reading the name is logged
        // and leaves the default in place.
        String fileName = "Structure";
        try {
            RestForestSpec rfs = new Gson().fromJson(forestSpec, RestForestSpec.class);
            ForestSpec fs = ForestSpec.fromRest(rfs);

            String forestName = StructureAccessor.getStructureName(fs);
            if (null != forestName) {
                if ("Query (+)".equals(forestName) || "Query".equals(forestName)) {
                    LOGGER.debug("no named structure, setting default name");
                } else {
                    fileName = forestName;
                }
            } else {
                LOGGER.error("couldn't find structureName");
            }
        } catch (Exception ex) {
            LOGGER.error("Exception caught retrieving structureName: ", ex);
        }

        boolean isTobreakissues = false;
        String breakType = request.getParameter("breaktype");

        // Keys are joined with ';' as in IssueExportServlet, but an empty forest leaves issues
        // null rather than an empty string.
        String issues = null;
        for (Issue issue : structureIssues) {
            if (null == issues) {
                issues = issue.getKey();
            } else {
                issues += ";" + issue.getKey();
            }

        }

        // forestSpec fills the slot where IssueExportServlet passes the JQL, and fileName the slot
        // where it passes null. Per-issue page breaking is always false here.
        XporterDocGenParameters xporterDocGenParameters = new XporterDocGenParameters(issues, templateName, outputType, false, (breakType != null) ? breakType : "",
                forestSpec, null, null, "false", false, fileName, IssueExportServlet.extractCookie(request));

        xporterDocGenParameters.setRequestAuthorization(requestAutho);

        try {
            xporterDocGenParameters.setTemplate(templateName);
            ExportProgressInfo epi = new ExportProgressInfo(UUID.randomUUID().toString());
            // Without a breaktype parameter the page-break option is Default, not Never as in the
            // single-issue export.
            BulkExportProcess process = new BulkExportProcess(xporterService,
                    xporterDocGenParameters, ProcessParameters.create(XporterExecutionContext.STRUCTURE_REPORT,
                            (breakType != null) ? BulkExportBreakPagesOptions.get(breakType) : BulkExportBreakPagesOptions.Default, epi));

            // The process is registered with the manager before it is started, and the response
            // body is only the process id; the document itself is produced by the started task.
            final String exportId = process.getProcessId();
            bulkExportId = exportId;
            LOGGER.info("Creating bulk export request with ID " + exportId);

            BulkExportManager.getInstance().addUndergoingTask(process);
            process.startTask();
            response.getWriter().write(exportId);
        } catch (Exception e) {
            LOGGER.error(e.getLocalizedMessage(), e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getLocalizedMessage());
        }
    }

    public String getBulkExportId() {
        return this.bulkExportId;
    }

    /**
     * Reads BULK_EXPORT_ISSUES_LIMIT as IssueExportServlet does; a missing, null or non-integer
     * value yields 0.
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
}
