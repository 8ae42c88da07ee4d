/*
 * Exports a Jira search to an Excel file. It builds an in-memory workbook template from the
 * columns the user sees in the issue navigator and fetches every issue the search matches. It then
 * hands both to the Aspose-based converter, which fills the template and returns bytes copied
 * straight to the HTTP response. writeSearchResults drives the whole path, and the private helpers
 * build the template rows and the field names. getCurrentUserColumnsFields and getUserColumns
 * supply the column list, which is read twice per export. Output goes to the response taken from
 * XporterSearchRequestInterceptor, not to the Writer argument.
 */
package com.soldara.jiraxporter.searchrequest;

import com.aspose.cells.Cells;
import com.aspose.cells.Workbook;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.views.AbstractSearchRequestIssueTableView;
import com.atlassian.jira.issue.views.util.SearchRequestViewBodyWriterUtil;
import com.atlassian.jira.plugin.searchrequestview.SearchRequestParams;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.jira.web.component.ColumnLayoutItemProvider;
import com.atlassian.query.Query;
import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.XporterExecutionContext;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressManager;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.AsposeExcelConverter;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils.AsposeExcelUtils;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.component.service.XporterFieldConfiguration;
import com.soldara.jiraxporter.export.api.integration.ServerProgressNotifier;
import com.soldara.jiraxporter.export.api.integration.XporterDurationManager;
import com.soldara.jiraxporter.export.api.integration.XporterJQLResolver;
import com.soldara.jiraxporter.export.api.integration.XporterResourceManager;
import com.soldara.jiraxporter.export.api.integration.XporterUserManger;
import com.soldara.jiraxporter.filter.XporterSearchRequestInterceptor;
import com.soldara.jiraxporter.mapping.XporterJIRAAPIMappingLoader;
import com.soldara.jiraxporter.rest.services.XporterTemplatesService;
import com.soldara.jiraxporter.servlet.IssueExportServlet;
import com.soldara.jiraxporter.utils.LicenseManager;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;
import com.soldara.jiraxporter.utils.XporterUtils;

import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.util.FileCopyUtils;

public class XporterSearchRequestExcelView extends AbstractSearchRequestIssueTableView {

    private static final Logger LOGGER = Logger.getLogger(XporterSearchRequestExcelView.class);

    /**
     * i18n key whose text buildFooter formats with the current time, a user-name placeholder and
     * the Xporter version.
     */
    private static final String CONST_FOOTER_MESSAGE_KEY = "jiraxporter.exportmenu.currentfields.xlsx.footer";

    /**
     * Maps a field name to the expression placed in the template body row; unifyFields falls back
     * to ${name} whenever it returns null.
     */
    private final XporterFieldConfiguration xporterFieldConfiguration;

    private final I18nResolver i18n;

    public XporterSearchRequestExcelView(final JiraAuthenticationContext authenticationContext,
                                         SearchProvider searchProvider,
                                         ApplicationProperties appProperties,
                                         SearchRequestViewBodyWriterUtil searchRequestViewBodyWriterUtil,
                                         XporterFieldConfiguration xporterFieldConfiguration,
                                         I18nResolver i18n) {
        // The four Jira services go to the base table view, which supplies the
        // authenticationContext used for the logged-in user throughout this class.
        super(authenticationContext, searchProvider, appProperties, searchRequestViewBodyWriterUtil);
        this.xporterFieldConfiguration = xporterFieldConfiguration;
        this.i18n = i18n;
    }

    @Override
    public void writeSearchResults(SearchRequest searchRequest, SearchRequestParams searchRequestParams, Writer writer) throws SearchException {
        // Request and response come from the interceptor, not from the method arguments; the
        // finished file is streamed to this response.
        HttpServletResponse response = XporterSearchRequestInterceptor.getResponse();
        HttpServletRequest request = XporterSearchRequestInterceptor.getRequest();
        //get the current selected columns, thus, the currenct selected fields.
        List<String> columns = getIssueNavigatorSelectedColumns(searchRequest, authenticationContext.getLoggedInUser());
        //get the original fields names.
        List<Field> originalFields = getCurrentUserColumnsFields(searchRequest, authenticationContext.getLoggedInUser());
        //build up the correct name to match the possible fields on the template.
        List<String> fields = getOriginalNames(originalFields);
        //unify the fields names.
        List<String> unifiedFields = unifyFields(fields);
        //get the issues selected by the search query.
        List<Issue> issues = getSelectedIssues(searchRequest.getQuery());
        // Row layout depends on columns and unifiedFields having one entry per navigator column,
        // in the same order; both derive from the same column list, so index i refers to the same
        // field in each. For example, a system column Summary whose field configuration has no
        // mapping gives header Summary and expression ${Summary}.
        Workbook finalExcelReport = buildFinalReport(columns, unifiedFields, issues);

        // Only the XLSX format, the flags, the file name issues.xlsx and the request's cookie are
        // given; the other arguments are null or empty.
        XporterDocGenParameters xporterDocGenParameters =
                new XporterDocGenParameters(
                        null,
                        null,
                        "XLSX",
                        false,
                        null,
                        "",
                        "",
                        null,
                        "false",
                        true,
                        "issues.xlsx",
                        IssueExportServlet.extractCookie(request));
        ExportProgressManager epm = new ServerProgressNotifier();
        // Progress is tracked under a random UUID and reported through the ServerProgressNotifier
        // created above.
        ExportProgressInfo epi = new ExportProgressInfo(UUID.randomUUID().toString());
        ProcessParameters processParams = ProcessParameters.create(XporterExecutionContext.MULTI_ISSUE, epi);
        // One properties map is shared by the JQL resolver, the mapping loader, the container and
        // the converter, so these date and date-time patterns (day-month-year with dashes) apply
        // to all of them.
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("xporter.fieldmapper.data.pattern", "dd-MM-yyyy");
        properties.put("xporter.fieldmapper.datatime.pattern", "dd-MM-yyyy HH:mm:ss");
        // Bundles the per-user services the converter needs: JQL resolution, user lookup,
        // resources based on jira.baseurl, progress reporting, the shared properties, document
        // formats and duration handling.
        ComponentContainer componentContainer = new ComponentContainer(
                new XporterJQLResolver(
                        authenticationContext.getLoggedInUser(),
                        xporterDocGenParameters,
                        properties),
                new XporterUserManger(authenticationContext.getLoggedInUser()),
                new XporterResourceManager(
                        ComponentAccessor.getApplicationProperties().getString("jira.baseurl"),
                        xporterDocGenParameters),
                epm,
                properties,
                StaticAccessor.getDocumentFormatManager(),
                new XporterDurationManager());

        // Issue data is loaded only for the mappings the template workbook references, as found by
        // AsposeExcelUtils.getUsedMappings, which keeps the load limited to the fields actually
        // placed in row 2 and the footer.
        Map<String, List<Map<String, Object>>> issueMapping = new XporterJIRAAPIMappingLoader(authenticationContext.getLoggedInUser(),
                xporterDocGenParameters,
                properties,
                processParams).loadIssuesMapping(issues, AsposeExcelUtils.getUsedMappings(finalExcelReport, false));
        // Source and target format are both XLSX; the trial flag from LicenseManager is passed to
        // the converter along with the shared properties.
        AsposeExcelConverter result = new AsposeExcelConverter(
                finalExcelReport,
                componentContainer,
                issueMapping,
                StaticAccessor.getDocumentFormatManager(),
                "XLSX",
                "XLSX",
                LicenseManager.getInstance().isTrial(null),
                properties);

        // Any failure during conversion or writing is logged and not rethrown, so the caller sees
        // no exception and the response may be left empty or partly written.
        try {
            byte[] finalResult = result.convert(processParams);
            // Content type and Content-Disposition must be set before any bytes are copied, since
            // headers can no longer change once the body is committed.
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            LOGGER.debug("Writing filename: " + "issues.xlsx");
            response.addHeader("Content-Disposition", "inline;Filename=" + "issues.xlsx");
            // Spring's FileCopyUtils.copy writes the whole array and then closes the response
            // stream.
            FileCopyUtils.copy(finalResult, response.getOutputStream());
        } catch (Exception e) {
            LOGGER.error("Something wrong has happend while Xporter was generating the"
                    + "document.", e);
        }
    }

    /**
     * Custom fields keep their configured name; system fields are translated from their name key
     * with a US-English helper, so the names matched against the field configuration do not vary
     * with the user's language.
     */
    private List<String> getOriginalNames(List<Field> originalFields) {
        // Output has exactly one name per input field, in the same order, which the header and
        // body rows rely on.
        List<String> result = new ArrayList<String>(originalFields.size());
        for (Field field : originalFields) {
            if (ComponentAccessor.getFieldManager().isCustomField(field)) {
                result.add(field.getName());
            } else {
                result.add(ComponentAccessor.getI18nHelperFactory().getInstance(Locale.US).getText(field.getNameKey()));
            }
        }
        return result;
    }

    /**
     * Keeps size and order of the input: a configured value is used as is, otherwise the name is
     * wrapped, so Due Date becomes ${Due Date}.
     */
    private List<String> unifyFields(List<String> fields) {
        List<String> result = new ArrayList<String>();
        for (String currField : fields) {
            StringBuilder stb = new StringBuilder();
            String newFieldValue = xporterFieldConfiguration.getFieldConfig(currField);
            if (newFieldValue != null) {
                result.add(newFieldValue);
            } else {
                stb.append("${").append(currField).append("}");
                result.add(stb.toString());
            }
        }
        return result;
    }

    private String buildFilePath(String fileID) {
        StringBuffer path = new StringBuffer();
        path.append(XporterTemplatesService.buildTMPPath()).append(fileID);
        return path.toString();
    }

    private Workbook buildFinalReport(List<String> fields, List<String> unifiedFields, List<Issue> issues) {
        Workbook finalReport = new Workbook();
        // Guarantees that get(0) in the row builders below always finds a first sheet to write to.
        if (finalReport.getWorksheets().getCount() == 0) {
            finalReport.getWorksheets().add();
        }
        // Layout on the first sheet: row 0 holds the visible column names, rows 1 to 3 the loop
        // over issues with expressions in row 2, and rows 8 to 10 the footer block; rows 4 to 7
        // stay empty.
        buildHeaders(finalReport, fields, 0, false);
        buildBody(finalReport, unifiedFields);
        buildFooter(finalReport, fields);
        return finalReport;
    }

    private void buildFooter(Workbook finalReport, List<String> fields) {
        Cells cells = finalReport.getWorksheets().get(0).getCells();
        // Message arguments 0, 1 and 2 are the current time in Date.toString form, the literal
        // text ${fullname:Username}, and the Xporter version.
        String footerContent = MessageFormat.format(i18n.getText(CONST_FOOTER_MESSAGE_KEY),
                new Date().toString(), "${fullname:Username}",
                XporterUtils.getXporterVersion());

        // The footer row sits between a for-loop marker filtered on ${BulkIssueIndex} equal to 0
        // and an end marker; each of rows 8 to 10 is merged across as many cells as there are
        // columns, for example A to C for three columns.
        cells.get(8, 0).setValue("&{for issues|filter=%{'${BulkIssueIndex}' == 0}}");
        cells.merge(8, 0, 1, fields.size());
        cells.get(9, 0).setValue(footerContent);
        cells.merge(9, 0, 1, fields.size());
        cells.get(10, 0).setValue("&{end}");
        cells.merge(10, 0, 1, fields.size());

    }

    private void buildBody(Workbook finalReport, List<String> fields) {

        Cells cells = finalReport.getWorksheets().get(0).getCells();
        // Loop start and end markers take their own merged rows, leaving row 2 between them for
        // the per-column expressions written by buildHeaders.
        cells.get(1, 0).setValue("&{for issues}");
        cells.merge(1, 0, 1, fields.size());
        cells.get(3, 0).setValue("&{end}");
        cells.merge(3, 0, 1, fields.size());
        buildHeaders(finalReport, fields, 2, true);
    }

    /**
     * Writes one value per column into the given row, column i taking fields.get(i); called for
     * the header row 0 and the expression row 2.
     */
    private void buildHeaders(Workbook finalReport, List<String> fields, int row, boolean usePlaceHolder) {
        Cells cells = finalReport.getWorksheets().get(0).getCells();
        for (int i = 0; i < fields.size(); i++) {
            cells.get(row, i).setValue(fields.get(i));
        }
    }

    /**
     * Runs the query as the logged-in user with an unlimited pager, so all matches are loaded at
     * once; on SearchException it logs and returns null instead of a list.
     */
    private List<Issue> getSelectedIssues(Query query) {
        SearchService searchService = (SearchService) ComponentAccessor.getComponent(SearchService.class);
        try {
            SearchResults results = searchService.search(authenticationContext.getLoggedInUser(), query, PagerFilter.getUnlimitedFilter());
            return results.getIssues();
        } catch (SearchException e) {
            LOGGER.error("Error running search", e);
            return null;
        }
    }

    /**
     * Yields the display names of the user's navigator columns, in column order;
     * writeSearchResults uses them as the header texts in row 0.
     */
    private List<String> getIssueNavigatorSelectedColumns(SearchRequest searchRequest, ApplicationUser user) {
        List<String> result = new ArrayList<String>();

        List<Field> fields = getCurrentUserColumnsFields(searchRequest, authenticationContext.getLoggedInUser());
        for (Field field : fields) {
            result.add(field.getName());
        }
        return result;
    }

    /**
     * Get the list of fields that are being displayed by the current logged in
     * user.
     * User can select what fields are going to be displayed at the pager.
     *
     * @param searchRequest the Search Request whose columns are read.
     * @param user          The logged in user from where we need to retrieve the field selected.
     * @return the list of fields.
     */
    public List<Field> getCurrentUserColumnsFields(SearchRequest searchRequest, ApplicationUser user) {
        // One field per column layout item, keeping the provider's order.
        List<ColumnLayoutItem> columns = getUserColumns(searchRequest, user);
        List<Field> fields = new ArrayList<Field>();
        for (ColumnLayoutItem columnLayoutItem : columns) {
            fields.add(columnLayoutItem.getNavigableField());
        }
        return fields;
    }

    /**
     * Obtains user columns for a specific {@link com.atlassian.jira.issue.search.SearchRequest SearchRequest}
     *
     * @param searchRequest the SearchRequest to get the columns for.
     * @return columns for given SearchRequest
     */
    List<ColumnLayoutItem> getUserColumns(final SearchRequest searchRequest, final ApplicationUser user) {
        // A null search request is rejected up front with IllegalArgumentException.
        if (searchRequest == null) {
            throw new IllegalArgumentException("searchRequest cannot be null");
        }

        try {
            // Any error from ColumnLayoutItemProvider is rethrown as a NullPointerException whose
            // message holds the original exception's text, with no cause attached.
            return new ColumnLayoutItemProvider().getColumns(user, searchRequest);
        } catch (Exception e) {
            throw new NullPointerException("Error getting user columns. " + e);
        }
    }
}
