/*
 * Turns a scheduled job's parameters into a background bulk export and then delivers the result.
 * runJob loads the run-as user and template, resolves issue keys from JQL, a saved filter or the
 * automated marker, and registers a BulkExportProcess with BulkExportManager before starting it.
 * runJob returns without waiting for the export. Delivery happens later in the Processor lambda,
 * which BulkExportProcess calls from its export thread once generation ends. That lambda writes
 * the report bytes to a temp file, then saves it locally, uploads it or e-mails it, and deletes
 * the temp file unless an e-mail thread still needs it.
 */
package com.soldara.jiraxporter.component.scheduler;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.format.BulkExportBreakPagesOptions;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.XporterExecutionContext;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.resources.XporterLoadResourceHandler;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.component.bulkexport.BulkExportManager;
import com.soldara.jiraxporter.component.bulkexport.BulkExportProcess;
import com.soldara.jiraxporter.component.service.XporterService;
import com.soldara.jiraxporter.export.api.integration.ServerProgressNotifier;
import com.soldara.jiraxporter.export.api.integration.XporterDurationManager;
import com.soldara.jiraxporter.export.api.integration.XporterJQLResolver;
import com.soldara.jiraxporter.export.api.integration.XporterResourceManager;
import com.soldara.jiraxporter.export.api.integration.XporterUserManger;
import com.soldara.jiraxporter.export.api.integration.fileserver.FileServer;
import com.soldara.jiraxporter.export.api.integration.fileserver.FileServerLookup;
import com.soldara.jiraxporter.rest.services.XporterTemplatesService;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;
import com.soldara.jiraxporter.utils.XporterUtils;
import com.soldara.jiraxporter.workflow.CreateDocumentFunction;
import com.soldara.jiraxporter.workflow.SendReportFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Job runner that generates scheduled reports and saves, uploads or e-mails them.
 */
public class ScheduleReporting implements JobRunner {

    private static final Logger logger = Logger.getLogger(ScheduleReporting.class);
    private final XporterService xporterService;

    public ScheduleReporting(XporterService xporterService) {
        this.xporterService = xporterService;
    }

    /**
     * Once the user is found, the method always returns null, including when all source flags are
     * false or setup throws. It does not report the outcome of the report, which is produced later
     * on another thread.
     */
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        Map<String, Serializable> params = request.getJobConfig().getParameters();

        // get main variables
        Boolean jqlFlag = (Boolean) params.get("jqlFlag");
        String jql = (String) params.get("jql");
        Boolean filterFlag = (Boolean) params.get("filterFlag");
        Integer filterId = (Integer) params.get("filterId");
        Boolean automatedFlag = (Boolean) params.get("automatedFlag");
        Integer templateId = (Integer) params.get("templateId");
        String outputFormat = (String) params.get("outputFormat");
        String fileName = (String) params.get("fileName");
        Boolean saveLocallyFlag = (Boolean) params.get("saveLocallyFlag");
        String saveLocallyPath = (String) params.get("saveLocallyPath");
        Boolean uploadFlag = (Boolean) params.get("uploadFlag");
        Integer fileServerId = (Integer) params.get("fileServerId");
        Boolean sendEmailFlag = (Boolean) params.get("sendEmailFlag");
        String emailTo = (String) params.get("emailTo");
        String emailSubject = (String) params.get("emailSubject");
        String emailCc = (String) params.get("emailCc");
        String emailBcc = (String) params.get("emailBcc");
        String emailBody = (String) params.get("emailBody");
        String runAS = (String) params.get("runAS");


        // load the user the report runs as
        ApplicationUser runAsUser = ComponentAccessor.getUserManager().getUser(runAS);

        // Without a user the job is aborted before any template or issue lookup.
        if (runAsUser == null) {
            return JobRunnerResponse.aborted("Xporter was not able to load the User to be used to load the issues Data");
        }

        // Prepare Document
        XporterTemplate xporterTemplate = StaticAccessor.getXporterTemplateAOService().getByID(templateId);
        // These template properties are shared by the issue resolvers here and by every component
        // container built later for delivery.
        Map<String, Object> properties = StaticAccessor.getDocumentBuildLookup().getProperties(xporterTemplate);
        // Done - Prepare Document

        try {
            // Collects issue keys joined by ';', so keys A-1 and A-2 become "A-1;A-2". The first
            // true flag wins, checked in the order JQL, filter, automated.
            StringBuffer issuesList = new StringBuffer();

            if (jqlFlag) {
                logger.debug("jql scheduled report");

                XporterJQLResolver xporterJQLResolver = new XporterJQLResolver(runAsUser, null, properties);
                List<String> issues = xporterJQLResolver.getIssuesKeys(jql);

                for (String issue : issues) {
                    if (issuesList.length() == 0) {
                        issuesList.append(issue);
                    } else {
                        issuesList.append(";").append(issue);
                    }
                }
            } else if (filterFlag) {
                logger.debug("filter scheduled report");
                SearchRequestManager srm = ComponentAccessor.getComponentOfType(SearchRequestManager.class);
                // The saved filter is loaded by id and only its query string is reused, resolved
                // as runAsUser just like the JQL branch.
                SearchRequest filter = (SearchRequest) srm.getSharedEntity(filterId.longValue());

                XporterJQLResolver xporterJQLResolver = new XporterJQLResolver(runAsUser, null, properties);
                List<String> issues = xporterJQLResolver.getIssuesKeys(filter.getQuery().getQueryString());

                for (String issue : issues) {
                    if (issuesList.length() == 0) {
                        issuesList.append(issue);
                    } else {
                        issuesList.append(";").append(issue);
                    }
                }
            } else if (automatedFlag) {
                logger.debug("automated scheduled report");
                // A fixed marker takes the place of keys. saveLocalServer and sendByEmail check
                // for it and then use no issue.
                issuesList.append("AUTOMATED_REPORT");
            } else {
                logger.error("ERROR, all flags are false.");
                return null;
            }

            final XporterDocGenParameters xporterDocGenParameters = new XporterDocGenParameters(issuesList.toString(),
                    xporterTemplate.getFilename(), outputFormat, false, "", jql, "", null, "false", false, fileName, null);

            // A fresh UUID becomes the process id, so each run registers as a separate task in
            // BulkExportManager.
            final ExportProgressInfo epi = new ExportProgressInfo(XporterUtils.generateUUID());
            ProcessParameters processParameters = ProcessParameters.create(XporterExecutionContext.SCHEDULED_REPORT, BulkExportBreakPagesOptions.Default, epi);

            // BulkExportProcess.finishProcess runs this on the export thread after generation
            // ends, whether or not it succeeded. The lambda uses the job parameters captured from
            // this call.
            Processor processor = bulkExportProcess -> {
                ComponentContainer componentContainer = new ComponentContainer(new XporterJQLResolver(null, xporterDocGenParameters, properties),
                        new XporterUserManger(null), new XporterResourceManager(ComponentAccessor.getApplicationProperties().getString("jira.baseurl"), xporterDocGenParameters),
                        new ServerProgressNotifier(), properties, StaticAccessor.getDocumentFormatManager(), new XporterDurationManager());

                // build temp file
                String tempFile = UUID.randomUUID().toString() + "." + outputFormat.toLowerCase();
                // Temp paths are built by plain concatenation (jiraTMPPath + tempFile), so the
                // file lands inside that directory only when jiraTMPPath ends with a separator.
                String jiraTMPPath = XporterTemplatesService.buildTMPPath();

                File jiraTMPDir = new File(jiraTMPPath);
                // mkdir creates only the last directory level and its result is not checked, so a
                // missing parent shows up when the temp file is written.
                if (!jiraTMPDir.exists()) { // no dir
                    jiraTMPDir.mkdir();
                }

                // generate temp file
                try {
                    // If generation failed, the process result is null, so this call throws and
                    // the callback ends here with a log entry and no delivery.
                    generateTempFile(tempFile, jiraTMPPath, bulkExportProcess.getResult().getReport());
                } catch (Exception ex) {
                    logger.error("Error saving Scheduled Report temporary file:", ex);
                    return;
                }

                // fall back to saving locally when no output option is set
                if (!saveLocallyFlag && !uploadFlag && !sendEmailFlag) {
                    try {
                        // An empty or null name falls back to scheduleReport plus the format as
                        // given. For format PDF that is "scheduleReport.PDF", while the temp file
                        // uses the lowercased ".pdf".
                        saveLocalServer(("".equals(fileName) || null == fileName) ? "scheduleReport." + outputFormat : fileName,
                                jiraTMPPath + tempFile, xporterDocGenParameters, properties);
                    } catch (Exception ex) {
                        logger.error("Error saving Scheduled Report locally:", ex);
                    }
                }

                // save to file server ...
                if (uploadFlag) {
                    // Each output runs in its own try block, so a failed upload does not prevent a
                    // local save or an e-mail.
                    try {
                        uploadToFileServer(fileServerId, fileName, jiraTMPPath + tempFile, xporterDocGenParameters, properties, componentContainer);
                    } catch (Exception ex) {
                        logger.error("Error uploading Scheduled Report to File Server:", ex);
                    }
                }
                // save locally ...
                if (saveLocallyFlag) {
                    String resultFileName = fileName;

                    if ("".equals(fileName) || null == fileName) {
                        resultFileName = "scheduleReport." + outputFormat;
                    }

                    //windows fix
                    String resultFile = null;
                    // Any backslash in the path selects the backslash separator. For example,
                    // C:\out\ with r.docx gives C:\out\\r.docx, collapsed to C:\out\r.docx, and
                    // /srv/out/ gives /srv/out//r.docx, collapsed to /srv/out/r.docx.
                    if (saveLocallyPath.contains("\\")) {
                        resultFile = (saveLocallyPath + "\\" + resultFileName).replaceAll("\\\\+", "\\\\").replaceAll("\\/{2,}", "/");
                    } else {
                        resultFile = (saveLocallyPath + "/" + resultFileName).replaceAll("\\/{2,}", "/").replaceAll("\\\\+", "\\\\");
                    }

                    try {
                        saveLocalServer(resultFile, jiraTMPPath + tempFile, xporterDocGenParameters, properties);
                    } catch (Exception ex) {
                        logger.error("Error saving Scheduled Report locally:", ex);
                    }
                }

                // send email ...
                if (sendEmailFlag) {
                    // The temp file is kept here because its name and directory are passed on to
                    // the e-mail thread.
                    try {
                        sendByEmail(emailTo, emailSubject, emailCc, emailBcc, emailBody, outputFormat, fileName, templateId, tempFile, jiraTMPPath, xporterDocGenParameters);
                    } catch (Exception ex) {
                        logger.error("Error sending Scheduled Report by email:", ex);
                    }
                } else {
                    // delete temporary file if not sending per email
                    deleteTempFile(tempFile, jiraTMPPath);
                }
            };


            // Registering before startTask puts the id in the manager's running set before
            // finishProcess can remove it.
            BulkExportProcess process = new BulkExportProcess(xporterService, xporterDocGenParameters, processParameters, runAsUser, processor);
            BulkExportManager.getInstance().addUndergoingTask(process);
            process.startTask();
        } catch (Exception e) {
            logger.error("ERROR", e);
        }

        return null;
    }

    /**
     * Writes the whole byte array in one call, replacing any existing file at jiraTMPPath +
     * tempFile.
     */
    public static void generateTempFile(String tempFile, String jiraTMPPath, byte[] reportData) throws XporterInterruptException, IOException {
        File f = new File(jiraTMPPath + tempFile);

        FileOutputStream fos = new FileOutputStream(f.getAbsolutePath());
        fos.write(reportData);
        fos.flush();
        fos.close();
    }

    /**
     * Failures are logged and not rethrown, including the NoSuchFileException that Files.delete
     * raises for a missing file, so cleanup never ends the callback early.
     */
    public static void deleteTempFile(String tempFile, String jiraTMPPath) {
        try {
            Path path = FileSystems.getDefault().getPath(jiraTMPPath + tempFile);
            Files.delete(path);
        } catch (Exception e) {
            logger.error("Unable to delete temporary file : " + jiraTMPPath + tempFile + " ,at the end of the scheduled report", e);
        }
    }

    /**
     * The lookup resolves the configured server by id, using the original file name and the full
     * temp path. A null result means nothing is uploaded and no error is raised.
     */
    private void uploadToFileServer(Integer fileServerId, String fileNameOriginal, String tempFile, XporterDocGenParameters xporterDocGenParameters,
                                    Map<String, Object> properties, ComponentContainer componentContainer) throws Exception {
        FileServerLookup fileServerLookup = new FileServerLookup();
        FileServer fileServer = fileServerLookup.lookup(fileServerId, fileNameOriginal, tempFile, xporterDocGenParameters, properties, true, componentContainer);

        if (null != fileServer) {
            fileServer.sendFile();
        }
    }

    /**
     * tempFile here is the full temp path. Field mappings use the first issue in the list: for
     * "A-1;A-2" the issue A-1 is loaded, and the automated marker leaves the issue null.
     */
    private void saveLocalServer(String fileNameOriginal, String tempFile, XporterDocGenParameters xporterDocGenParameters, Map<String, Object> properties) throws Exception {
        ComponentContainer componentContainer = new ComponentContainer(new XporterJQLResolver(null, xporterDocGenParameters, properties),
                new XporterUserManger(null), new XporterResourceManager(ComponentAccessor.getApplicationProperties().getString("jira.baseurl"), xporterDocGenParameters),
                new ServerProgressNotifier(), properties, StaticAccessor.getDocumentFormatManager(), new XporterDurationManager());

        XporterLoadResourceHandler xporterLoadResourceHandler = new XporterLoadResourceHandler(componentContainer);

        MutableIssue issue;

        if (!"AUTOMATED_REPORT".equals(xporterDocGenParameters.getIssues())) {
            String issuesList = xporterDocGenParameters.getIssues();
            int firstCommaIndex = issuesList.indexOf(';');
            issue = ComponentAccessor.getIssueManager().getIssueObject(-1 != firstCommaIndex ? issuesList.substring(0, firstCommaIndex) : issuesList);
        } else {
            issue = null;
        }

        String fileName = fileNameOriginal;
        // Callers in this class always pass a non-empty name, because they substitute
        // scheduleReport.<format>. applyMappings rewrites the name using the first issue's fields,
        // and filenameValidate is applied to the result.
        if (fileName != null && !"".equals(fileName.trim())) {
            fileName = XporterUtils.applyMappings(fileName, CreateDocumentFunction.getFields(issue, null, fileName, xporterDocGenParameters, true, properties), true,
                    issue, xporterDocGenParameters, xporterLoadResourceHandler);
            fileName = XporterUtils.filenameValidate(fileName);
            logger.debug("Transformed filename: " + fileName);
        }

        // The name is used as a path, so a relative name is resolved against the working directory
        // of the Jira process.
        FileOutputStream fos = new FileOutputStream(fileName);

        File f = new File(tempFile);
        FileInputStream fis = new FileInputStream(f);
        IOUtils.copy(fis, fos);
        fis.close();

        fos.flush();
        fos.close();
    }

    /**
     * Packs the delivery settings into string arguments for SendReportFunction.SendReportRunnable
     * and runs it on a new thread that is never joined. Errors raised after the thread starts
     * therefore never reach the callback's catch block.
     */
    private void sendByEmail(String emailTo, String emailSubject, String emailCc, String emailBcc, String emailBody, String outFormat, String fileName, Integer templateId,
                             String tempFileName, String tempFilePath, XporterDocGenParameters xporterDocGenParameters) {
        Map<String, String> args = new HashMap<>();
        args.put("context", XporterExecutionContext.SCHEDULED_REPORT.toString());
        args.put("outputFormat", outFormat);
        args.put("templateId", templateId.toString());
        args.put("tempFile", tempFileName);
        args.put("jiraTMPPath", tempFilePath);
        args.put("emailTo", emailTo);
        args.put("emailCc", emailCc);
        args.put("emailBcc", emailBcc);
        args.put("emailSubject", emailSubject);
        args.put("emailBody", emailBody);
        args.put("fileName", fileName);

        MutableIssue issue;

        if (!"AUTOMATED_REPORT".equals(xporterDocGenParameters.getIssues())) {
            String issuesList = xporterDocGenParameters.getIssues();
            int firstCommaIndex = issuesList.indexOf(';');
            issue = ComponentAccessor.getIssueManager().getIssueObject(-1 != firstCommaIndex ? issuesList.substring(0, firstCommaIndex) : issuesList);
        } else {
            issue = null;
        }


        SendReportFunction.SendReportRunnable sendReportRunnable = new SendReportFunction.SendReportRunnable(null, args, null, issue, null);
        Thread t = new Thread(sendReportRunnable);
        t.setName("Xporter-SendEmail");
        t.start();

    }

    /**
     * Callback that BulkExportProcess runs once a process finishes. runJob supplies one that
     * delivers the generated report.
     */
    public interface Processor {
        void finishProcess(BulkExportProcess bulkExportProcess);
    }
}
