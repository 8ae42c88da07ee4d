/*
 * Produces report bytes and their content type in a fixed order: license and input validation,
 * resolving issue keys to Jira issues, checking browse, export and output-format permissions, then
 * handing the issues to a DocumentBuilder found through DocumentBuildLookup. generateReport takes
 * its user from the authentication context, while generateBulkExportReport takes an explicit user
 * and process id and reports failures to BulkExportManager. Both split a semicolon-separated key
 * string and route it to exportMultipleIssues, exportIssue or, for the bulk marker key,
 * exportAutomatedReport. The isToContinue flag is polled between steps, so a cancelled export
 * stops with XporterInterruptException. Two stored settings change behaviour: allowing anonymous
 * requests skips every permission check, and the attachments setting lets single and automated PDF
 * exports embed attachments.
 */
package com.soldara.jiraxporter.component.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.jiraxporter.action.XporterAdmin;
import com.soldara.jiraxporter.ao.entity.XporterSetting;
import com.soldara.jiraxporter.ao.service.XporterSettingsAOService;
import com.soldara.jiraxporter.commons.document.builder.api.DocumentBuilder;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.XporterExecutionContext;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.component.bulkexport.BulkExportManager;
import com.soldara.jiraxporter.component.service.dto.XporterServiceResponse;
import com.soldara.jiraxporter.component.service.exception.NoPermissionsToCreateJiraXporterReport;
import com.soldara.jiraxporter.component.service.exception.UnableToCreateJiraXporterReport;
import com.soldara.jiraxporter.manager.PermissionManager;
import com.soldara.jiraxporter.manager.ServiceDeskPermissionManager;
import com.soldara.jiraxporter.utils.DocumentBuildLookup;
import com.soldara.jiraxporter.utils.LicenseManager;
import com.soldara.jiraxporter.utils.TemplateScopes;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;
import com.soldara.jiraxporter.utils.XporterUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import org.apache.log4j.Logger;

public class XporterServiceImpl implements XporterService {

    private static final Logger LOGGER = Logger.getLogger(XporterServiceImpl.class);
    /**
     * Used only by generateReport to obtain the logged-in user; the bulk path receives its user as
     * an argument instead.
     */
    private final JiraAuthenticationContext authenticationContext;
    private final I18nResolver i18n;
    /**
     * Queried anew on every settings load; nothing read from it is cached in this class.
     */
    private XporterSettingsAOService xporterSettingsService;
    /**
     * Selects the DocumentBuilder by template extension and output type; every export path ends
     * with its lookup followed by convert.
     */
    private DocumentBuildLookup documentBuildLookup;
    /**
     * Plugin-level export permission per user name, issue, template and scope (BULK_EXPORT or
     * SINGLE_EXPORT).
     */
    private PermissionManager xporterPermissionManager;
    /**
     * Service desk customer check, accepted in place of Jira BROWSE permission.
     */
    private ServiceDeskPermissionManager serviceDeskPermissionManager;

    public XporterServiceImpl(JiraAuthenticationContext authenticationContext, I18nResolver i18n,
            XporterSettingsAOService xporterSettingsService, DocumentBuildLookup documentBuildLookup,
            PermissionManager xporterPermissionManager, ServiceDeskPermissionManager serviceDeskPermissionManager) {
        super();
        this.authenticationContext = authenticationContext;
        this.i18n = i18n;
        this.xporterSettingsService = xporterSettingsService;
        this.documentBuildLookup = documentBuildLookup;
        this.xporterPermissionManager = xporterPermissionManager;
        this.serviceDeskPermissionManager = serviceDeskPermissionManager;
    }

    /**
     * Validation runs first and throws directly. A key string containing a semicolon is treated as
     * several issues, e.g. "ABC-1;ABC-2" becomes [ABC-1, ABC-2] and goes to exportMultipleIssues
     * with a null process id; any other string is one key for exportIssue. The attachments setting
     * is loaded only on the single-issue path.
     */
    @Override
    public XporterServiceResponse generateReport(XporterDocGenParameters xporterDocGenParameters,
            ProcessParameters processParam) throws UnableToCreateJiraXporterReport {
        LOGGER.debug("Starting the generateReport method");

        validate(xporterDocGenParameters.getIssues(), xporterDocGenParameters.getTemplate(),
                xporterDocGenParameters.getFileType(), xporterDocGenParameters.isBreakIssues(),
                xporterDocGenParameters.getBreakType());
        String contentType = null;
        byte[] reportData = null;

        LOGGER.debug("template:" + xporterDocGenParameters.getTemplate());
        LOGGER.debug("outputType:" + xporterDocGenParameters.getFileType());
        LOGGER.debug("issueKeys:" + xporterDocGenParameters.getIssues());
        LOGGER.debug("breakissues:" + (xporterDocGenParameters.isBreakIssues() ? "Yes" : "No"));
        LOGGER.debug("breakType:" + xporterDocGenParameters.getBreakType());
        LOGGER.debug("jqlQuery:" + xporterDocGenParameters.getJqlQuery());
        LOGGER.debug("filterName:" + xporterDocGenParameters.getFilterName());

        try {
            // The test is on the raw string and StringTokenizer drops empty tokens, so "ABC-1;"
            // yields a single key yet still takes the multi-issue path.
            if (xporterDocGenParameters.getIssues().contains(";")) {
                StringTokenizer tokenizer = new StringTokenizer(xporterDocGenParameters.getIssues(), ";");
                ArrayList<String> issueKeysList = new ArrayList<String>();
                while (tokenizer.hasMoreTokens()) {
                    issueKeysList.add(tokenizer.nextToken());
                }
                LOGGER.debug("Starting the export of Multiple Issues");
                reportData = exportMultipleIssues(issueKeysList, authenticationContext.getLoggedInUser(),
                        xporterDocGenParameters, null, processParam);
            } else {
                // Storing the setting on the parameters lets exportIssue decide attachment
                // embedding later; an empty resource list is prepared only when the value is
                // exactly "true".
                String exportAttachments = loadExportAttachmentsConfiguration();
                xporterDocGenParameters.setExportAttachments(exportAttachments);
                if ("true".equals(exportAttachments)) {
                    xporterDocGenParameters.setAttachmentsResources(new ArrayList<>());
                }

                reportData = exportIssue(authenticationContext.getLoggedInUser(), xporterDocGenParameters, processParam);
            }

            try {
                // Resolved only after the bytes exist, so a failure here discards a finished
                // report and surfaces as a localized message.
                contentType = XporterUtils.getContentType(xporterDocGenParameters.getFileType(), XporterUtils.getTemplateExtension(xporterDocGenParameters.getTemplate()));
            } catch (Exception e) {
                LOGGER.error("An error has occurred while JiraXporter is trying to resolve the report content type.",
                        e);
                throw new UnableToCreateJiraXporterReport(i18n.getText("jiraxporter.conponent.unable.resolve.content.type"));
            }
            return new XporterServiceResponse(contentType, reportData);
        } catch (UnableToCreateJiraXporterReport ux) {
            throw ux;
        } catch (Exception e) {
            LOGGER.error("An error has occurred while exporting issues", e);
            throw new UnableToCreateJiraXporterReport("An error has occurred while exporting issues", e);
        } finally {
            LOGGER.debug("Finished the export of Issues");
        }

    }

    /**
     * Unlike generateReport, the key string is always tokenized and the token count picks the
     * path: "ABC-1;ABC-2" goes to exportMultipleIssues with processId, while "ABC-1" or "ABC-1;"
     * yields one key. Failures mark the BulkExportManager task for processId at 100 before
     * rethrowing; interruptions are rethrown without touching progress.
     */
    @Override
    public XporterServiceResponse generateBulkExportReport(ApplicationUser user, String processId,
            XporterDocGenParameters xporterDocGenParameters, ProcessParameters processParameters)
            throws UnableToCreateJiraXporterReport, XporterInterruptException {
        LOGGER.debug("Starting the generateReport method");

        validate(xporterDocGenParameters.getIssues(), xporterDocGenParameters.getTemplate(),
                xporterDocGenParameters.getFileType(), xporterDocGenParameters.isBreakIssues(),
                xporterDocGenParameters.getBreakType());

        // Checked only after validation, so an invalid license or input is still reported for a
        // task that is already cancelled.
        if (!xporterDocGenParameters.isToContinue()) {
            throw new XporterInterruptException();
        }

        String contentType = null;
        byte[] reportData = null;

        LOGGER.debug("issueKey:" + xporterDocGenParameters.getIssues());
        LOGGER.debug("template:" + xporterDocGenParameters.getTemplate());
        LOGGER.debug("outputType:" + xporterDocGenParameters.getFileType());
        LOGGER.debug("breakissues:" + (xporterDocGenParameters.isBreakIssues() ? "Yes" : "No"));
        LOGGER.debug("breakType:" + xporterDocGenParameters.getBreakType());
        LOGGER.debug("jqlQuery:" + xporterDocGenParameters.getJqlQuery());
        LOGGER.debug("filterName:" + xporterDocGenParameters.getFilterName());

        try {
            StringTokenizer tokenizer = new StringTokenizer(xporterDocGenParameters.getIssues(), ";");
            ArrayList<String> issueKeysList = new ArrayList<String>();
            while (tokenizer.hasMoreTokens()) {
                issueKeysList.add(tokenizer.nextToken());
            }
            if (!xporterDocGenParameters.isToContinue()) {
                throw new XporterInterruptException();
            }
            if (issueKeysList.size() > 1) {
                LOGGER.debug("Starting the export of Multiple Issues");
                reportData = exportMultipleIssues(issueKeysList, user, xporterDocGenParameters, processId,
                        processParameters);
                // Checked again after conversion so a cancellation during the build discards the
                // bytes instead of returning them.
                if (!xporterDocGenParameters.isToContinue()) {
                    throw new XporterInterruptException();
                }
            } else {
                // Same attachments preparation as in generateReport, done only for a single token.
                String exportAttachments = loadExportAttachmentsConfiguration();
                xporterDocGenParameters.setExportAttachments(exportAttachments);
                if ("true".equals(exportAttachments)) {
                    xporterDocGenParameters.setAttachmentsResources(new ArrayList<>());
                }
                // The AUTOMATED_REPORT marker requests a report that is not bound to any issue
                if (issueKeysList.contains("AUTOMATED_REPORT")) {
                    // The token must equal the marker exactly; this path builds with no issues and
                    // keeps only the output-format check, with no browse or export permission
                    // checks.
                    reportData = exportAutomatedReport(user, xporterDocGenParameters);
                } else {
                    reportData = exportIssue(user, xporterDocGenParameters, processParameters);
                }

            }
            try {
                contentType = XporterUtils.getContentType(xporterDocGenParameters.getFileType(), XporterUtils.getTemplateExtension(xporterDocGenParameters.getTemplate()));
            } catch (Exception e) {
                LOGGER.error("An error has occurred while JiraXporter is trying to resolve the report content type.",
                        e);
                throw new UnableToCreateJiraXporterReport(i18n.getText("jiraxporter.conponent.unable.resolve.content.type"));
            }

            // A final check after the content type is resolved, so a cancellation at any point
            // before returning yields XporterInterruptException rather than a response.
            if (!xporterDocGenParameters.isToContinue()) {
                throw new XporterInterruptException();
            }
            return new XporterServiceResponse(contentType, reportData);
        } catch (UnableToCreateJiraXporterReport ux) {
            // Progress is set to 100 so the bulk task is recorded as finished even though it
            // failed.
            BulkExportManager.getInstance().updateTaskProgress(processId, 100);
            throw ux;
        } catch (XporterInterruptException xp) {
            throw xp;
        } catch (Exception e) {
            // Same completion marking as for UnableToCreateJiraXporterReport, applied to any other
            // exception before it is wrapped.
            BulkExportManager.getInstance().updateTaskProgress(processId, 100);
            LOGGER.error("An error has occurred while exporting issues", e);
            throw new UnableToCreateJiraXporterReport("An error has occurred while exporting issues", e);
        } finally {
            LOGGER.debug("Finished the export of Issues");
        }

    }

    /**
     * Trial licenses skip the server id and maximum-user checks, and an internal Atlassian license
     * key exempts an instance from them. A commercial expired license passes both the release-date
     * and key-validity checks. The later checks form one else-if chain, so only the first failing
     * rule is reported: issue keys, template and output type must be non-blank after trimming, and
     * a break type is required only when isTobreakissues is true.
     */
    private void validate(String issueKeys, String template, String outputType, boolean isTobreakissues,
            String breakType) throws UnableToCreateJiraXporterReport {

        if (!LicenseManager.getInstance().existsLicense()) {
            throw new UnableToCreateJiraXporterReport(LicenseManager.getInvalidLicense());

        } else if (!LicenseManager.getInstance().isTrial(null)) {
            if (!LicenseManager.getInstance().isServerIdValid(null)
                    && !LicenseManager.getInstance().isInternalLicenseKeyFromAtlassian()) {
                throw new UnableToCreateJiraXporterReport(LicenseManager.getInvalidLicenseServerId());
            } else if (!LicenseManager.getInstance().isMaxUsersValid(null)
                    && !LicenseManager.getInstance().isInternalLicenseKeyFromAtlassian()) {
                throw new UnableToCreateJiraXporterReport(LicenseManager.getInvalidLicenseMaxUsers());
            }
        }
        if (!LicenseManager.getInstance().isLicenseValidForRelease(null)
                && !LicenseManager.getInstance().isCommercialExpiredLicense(null)) {
            throw new UnableToCreateJiraXporterReport(LicenseManager.getInvalidLicenseDate());
        } else if (!LicenseManager.getInstance().isLicenseKeyValid()
                && !LicenseManager.getInstance().isCommercialExpiredLicense(null)) {
            throw new UnableToCreateJiraXporterReport(LicenseManager.getInvalidLicense());
        } else if (issueKeys == null || "".equals(issueKeys.trim())) {
            throw new UnableToCreateJiraXporterReport(i18n.getText("jiraxporter.component.message.noIssues"));
        } else if (template == null || "".equals(template.trim())) {
            throw new UnableToCreateJiraXporterReport(i18n.getText("jiraxporter.component.message.templateRequired"));
        } else if (outputType == null || "".equals(outputType.trim())) {
            throw new UnableToCreateJiraXporterReport(i18n.getText("jiraxporter.component.message.outputFormatRequired"));
        } else if (isTobreakissues) {
            if (breakType == null || "".equals(breakType.trim())) {
                throw new UnableToCreateJiraXporterReport(i18n
                        .getText("jiraxporter.component.message.breakTypeRequired"));
            }
        }
    }

    /**
     * Returns the suffix from the last dot inclusive, e.g. "invoice.v2.docx" gives ".docx". The
     * name must contain a dot: otherwise lastIndexOf returns -1 and substring throws
     * StringIndexOutOfBoundsException.
     */
    public String getTemplateExtension(String templateName) {
        int mid = templateName.lastIndexOf(".");
        return templateName.substring(mid, templateName.length());
    }

    /**
     * Resolves every key to an issue in list order, then checks permissions, the allowed output
     * format and cancellation before building one document from the whole list. processId is
     * passed to the lookup as given; it is null when generateReport is the caller.
     */
    private byte[] exportMultipleIssues(List<String> issueKeys, ApplicationUser user,
            XporterDocGenParameters xporterDocGenParameters, String processId, ProcessParameters processParameters)
            throws Exception {
        LOGGER.debug("exportMultipleIssues start");
        LOGGER.debug("IssueKeys: ");
        for (String string : issueKeys) {

            LOGGER.debug(string);
        }

        if (user != null)
            LOGGER.debug("user: " + user.getDisplayName());
        LOGGER.debug("There are " + issueKeys.size() + " issue to export");

        if (!xporterDocGenParameters.isToContinue()) {
            throw new XporterInterruptException();
        }

        List<Issue> issuesToExport = new ArrayList<Issue>();
        for (String issueKey : issueKeys) {
            // A key with no matching issue adds null to the list; a null entry skips the BROWSE
            // check below but still reaches hasPermissionToExport and the builder.
            issuesToExport.add(ComponentAccessor.getIssueManager().getIssueObject(issueKey));
        }
        if (!xporterDocGenParameters.isToContinue()) {
            throw new XporterInterruptException();
        }

        // Scheduled reports bypass the per-issue checks, as do setups allowing anonymous requests.
        // Because of short-circuiting, processParameters is read, and so must be non-null, only
        // when skipPermissionCheck is false.
        if (!skipPermissionCheck() && !(processParameters.getXporterExecutionContext()
                .equals(XporterExecutionContext.SCHEDULED_REPORT))) {
            for (Issue issue : issuesToExport) {
                com.atlassian.jira.security.PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
                LOGGER.debug("Before PermissionMananager");
                // An issue fails only when the user lacks Jira BROWSE and is also not a service
                // desk customer for it; one failing issue aborts the whole export.
                if (issue != null
                        && !permissionManager.hasPermission(Permissions.BROWSE, issue, user)
                        && !serviceDeskPermissionManager.isCustomer(user, issue)
                        && !(processParameters.getXporterExecutionContext()
                                .equals(XporterExecutionContext.SCHEDULED_REPORT))) {
                    throw new NoPermissionsToCreateJiraXporterReport("Invalid permissions");
                }
                // A null user is checked under an empty name, and the BULK_EXPORT scope applies
                // whichever entry point called.
                boolean hasPermission = xporterPermissionManager.hasPermissionToExport((user == null ? ""
                        : user.getName()), issue, xporterDocGenParameters.getTemplate(), TemplateScopes.BULK_EXPORT);

                if (!hasPermission) {
   
                    throw new NoPermissionsToCreateJiraXporterReport(
                            "The logged user does not have permission to exported the selected issues.");
                }
            }
        }
        if (!xporterDocGenParameters.isToContinue()) {
            throw new XporterInterruptException();
        }

        // The upper-cased file type must appear among the formats selected by the admin, e.g.
        // "pdf" is looked up as "PDF". A missing list fails with UnableToCreateJiraXporterReport,
        // a disallowed format with NoPermissionsToCreateJiraXporterReport.
        if (!skipPermissionCheck()) {
            List<String> listOutputFormatSelected = XporterAdmin.getSelectedOutputFormatsAsString();
            if (listOutputFormatSelected == null) {
                throw new UnableToCreateJiraXporterReport(
                        "Invalid permissions. Cannot found the output format selected.");
            }
            if (!listOutputFormatSelected.contains(xporterDocGenParameters.getFileType().toUpperCase())) {
                throw new NoPermissionsToCreateJiraXporterReport(
                        String.format(
                                "The logged user does not have permission to exported the selected issues to %s format.",
                                xporterDocGenParameters.getFileType().toUpperCase()));
            }
        }
        if (!xporterDocGenParameters.isToContinue()) {
            throw new XporterInterruptException();
        }

        String templateExtension = XporterUtils.getTemplateExtension(xporterDocGenParameters.getTemplate());
        String processedOutputType = xporterDocGenParameters.getFileType();
        if (!xporterDocGenParameters.isToContinue()) {
            throw new XporterInterruptException();
        }
        List<String> usedMappings = XporterUtils.getTemplateUsedMappings(xporterDocGenParameters.getTemplate());
        DocumentBuilder documentBuilder = documentBuildLookup
                .lookup(templateExtension, processedOutputType, user, issuesToExport, xporterDocGenParameters,
                        processId, usedMappings, processParameters);
        if (!xporterDocGenParameters.isToContinue()) {
            throw new XporterInterruptException();
        }
        // Conversion uses the caller's processParameters, unlike exportIssue, which builds its
        // own.
        return documentBuilder.convert(processParameters);
    }

    /**
     * Treats the entire issues string as one key and fails with UnableToCreateJiraXporterReport
     * when no issue matches. Checks run in the same order as for several issues, but with
     * SINGLE_EXPORT scope and no scheduled-report exemption. A disallowed output format raises
     * UnableToCreateJiraXporterReport rather than NoPermissionsToCreateJiraXporterReport.
     */
    private byte[] exportIssue(ApplicationUser user, XporterDocGenParameters xporterDocGenParameters,
            ProcessParameters processParameters) throws Exception {
        LOGGER.debug("exportIssue start");
        Issue issue = ComponentAccessor.getIssueManager().getIssueObject(xporterDocGenParameters.getIssues());
        if (issue == null) {
            throw new UnableToCreateJiraXporterReport("Could not find issue with issue key "
                    + xporterDocGenParameters.getIssues());
        }

        if (!xporterDocGenParameters.isToContinue()) {
            throw new XporterInterruptException();
        }
        if (!skipPermissionCheck()) {

            com.atlassian.jira.security.PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
            LOGGER.debug("Before PermissionMananager");

            if (issue != null
                    && !permissionManager.hasPermission(Permissions.BROWSE, issue, user)
                    && !serviceDeskPermissionManager.isCustomer(user, issue)) {
                throw new NoPermissionsToCreateJiraXporterReport("Invalid permissions");
            }
            LOGGER.debug("Before exportPermissionManager");

            // user.getName() is called directly, so user must be non-null whenever permission
            // checks are not skipped.
            boolean hasPermission = xporterPermissionManager.hasPermissionToExport(user.getName(), issue,
                    xporterDocGenParameters.getTemplate(), TemplateScopes.SINGLE_EXPORT);
            if (!hasPermission) {
                LOGGER.error("Could not export issue with key " + xporterDocGenParameters.getIssues());
                throw new NoPermissionsToCreateJiraXporterReport("Invalid permissions");
            }

        }
        if (!xporterDocGenParameters.isToContinue()) {
            throw new XporterInterruptException();
        }

        if (!skipPermissionCheck()) {
            List<String> listOutputFormatSelected = XporterAdmin.getSelectedOutputFormatsAsString();
            if (listOutputFormatSelected == null) {
                throw new UnableToCreateJiraXporterReport(
                        "Invalid permissions. Cannot found the output format selected.");
            }
            if (!listOutputFormatSelected.contains(xporterDocGenParameters.getFileType().toUpperCase())) {
                throw new UnableToCreateJiraXporterReport("Invalid permissions. You are not allowed to export to "
                        + xporterDocGenParameters.getFileType() + " format");
            }
        }

        if (!xporterDocGenParameters.isToContinue()) {
            throw new XporterInterruptException();
        }
        String templateExtension = XporterUtils.getTemplateExtension(xporterDocGenParameters.getTemplate());
        String processedOutputType = xporterDocGenParameters.getFileType();
        if (!xporterDocGenParameters.isToContinue()) {
            throw new XporterInterruptException();
        }
        List<String> usedMappings = XporterUtils.getTemplateUsedMappings(xporterDocGenParameters.getTemplate());
        // The lookup takes a list of issues, so the single issue is wrapped in a one-element list.
        List<Issue> issues = new ArrayList<Issue>(1);
        issues.add(issue);
        DocumentBuilder documentBuilder = documentBuildLookup
                .lookup(templateExtension, processedOutputType, user, issues, xporterDocGenParameters,
                        null, usedMappings, processParameters);
        if (!xporterDocGenParameters.isToContinue()) {
            throw new XporterInterruptException();
        }

        // The caller's processParameters reach only the lookup. Conversion gets a fresh
        // SINGLE_ISSUE set with its own random progress id, and its attachment flag is true only
        // for PDF output with the setting "true".
        ExportProgressInfo epi = new ExportProgressInfo(UUID.randomUUID().toString());
        return documentBuilder.convert(ProcessParameters.create(XporterExecutionContext.SINGLE_ISSUE,
                validateToIncludeAttachments(xporterDocGenParameters.getFileType(),
                        xporterDocGenParameters.getExportAttachments()), epi));
    }

    /**
     * Builds a report from an empty issue list, so only the output-format check applies and no
     * issue permission is consulted. One ExportProgressInfo backs two identically built
     * ProcessParameters, one passed to the lookup and one to convert. The attachment flag follows
     * the setting the caller stored on the parameters.
     */
    private byte[] exportAutomatedReport(ApplicationUser user, XporterDocGenParameters xporterDocGenParameters)
            throws Exception {

        if (!skipPermissionCheck()) {
            List<String> listOutputFormatSelected = XporterAdmin.getSelectedOutputFormatsAsString();
            if (listOutputFormatSelected == null) {
                throw new UnableToCreateJiraXporterReport(
                        "Invalid permissions. Cannot found the output format selected.");
            }
            if (!listOutputFormatSelected.contains(xporterDocGenParameters.getFileType().toUpperCase())) {
                throw new UnableToCreateJiraXporterReport("Invalid permissions. You are not allowed to export to "
                        + xporterDocGenParameters.getFileType() + " format");
            }
        }
        if (!xporterDocGenParameters.isToContinue()) {
            throw new XporterInterruptException();
        }
        String templateExtension = XporterUtils.getTemplateExtension(xporterDocGenParameters.getTemplate());
        String processedOutputType = xporterDocGenParameters.getFileType();
        if (!xporterDocGenParameters.isToContinue()) {
            throw new XporterInterruptException();
        }
        // The builder receives no issues for this report; the capacity of 1 does not add an
        // element.
        List<Issue> issues = new ArrayList<Issue>(1);
        List<String> usedMappings = XporterUtils.getTemplateUsedMappings(xporterDocGenParameters.getTemplate());
        ExportProgressInfo epi = new ExportProgressInfo(UUID.randomUUID().toString());
        DocumentBuilder documentBuilder = documentBuildLookup.lookup(templateExtension, processedOutputType, user,
                issues, xporterDocGenParameters, null, usedMappings,
                ProcessParameters.create(XporterExecutionContext.SINGLE_ISSUE,
                        validateToIncludeAttachments(xporterDocGenParameters.getFileType(),
                                xporterDocGenParameters.getExportAttachments()), epi));

        if (!xporterDocGenParameters.isToContinue()) {
            throw new XporterInterruptException();
        }

        ProcessParameters processParameters = ProcessParameters.create(XporterExecutionContext.SINGLE_ISSUE,
                validateToIncludeAttachments(xporterDocGenParameters.getFileType(),
                        xporterDocGenParameters.getExportAttachments()), epi);
        return documentBuilder.convert(processParameters);
    }

    // Attachments are only embedded in PDF output and only when enabled in the settings
    private boolean validateToIncludeAttachments(String fileType, String exportAttachments) {
        // Examples: ("pdf", "true") gives true, ("DOCX", "true") gives false, and ("PDF", "TRUE")
        // gives false, because only the file type is compared ignoring case.
        if ("PDF".equalsIgnoreCase(fileType) && "true".equals(exportAttachments)) {
            return true;
        }
        return false;
    }

    /**
     * True only when ALLOW_ANONYMOUS_REQUESTS reads "true" in any case, e.g. "TRUE"; a missing
     * setting counts as "false". The setting is read anew on each call, and an export path calls
     * this up to twice.
     */
    protected boolean skipPermissionCheck() {
        String allowAnonymousRequests = loadAnonymousRequestsConfiguration();
        if ("true".equalsIgnoreCase(allowAnonymousRequests)) {
            return true;
        }

        return false;
    }

    /**
     * Any other stored text is returned unchanged, e.g. "yes", which skipPermissionCheck then
     * treats as not true.
     */
    public String loadAnonymousRequestsConfiguration() {
        XporterSetting anonymous = xporterSettingsService.getByKey("ALLOW_ANONYMOUS_REQUESTS");
        if (anonymous == null || anonymous.getSettingValue() == null) {
            return "false";
        }
        return anonymous.getSettingValue();
    }

    /**
     * Callers compare the result with exact "true", so, unlike the anonymous setting, a stored
     * "TRUE" does not enable attachments.
     */
    public String loadExportAttachmentsConfiguration() {
        XporterSetting exportAttachs = xporterSettingsService.getByKey("EXPORT_ATTACHMENTS");
        if (exportAttachs == null || exportAttachs.getSettingValue() == null) {
            return "false";
        }
        return exportAttachs.getSettingValue();
    }
}
