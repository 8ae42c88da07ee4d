/*
 * Runs one bulk report generation on its own thread and records its status and result. startTask
 * spawns a thread that executes run. run sets the process user as the logged-in user on that
 * thread, asks the service to generate the report, and always ends in finishProcess. finishProcess
 * marks the process DONE, removes it from the manager's running set, then calls the optional
 * Processor, so delivery code sees the final result. forceStopProcess only clears flags on the
 * parameter objects it shares with the generation and does not touch the thread.
 */
package com.soldara.jiraxporter.component.bulkexport;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.component.scheduler.ScheduleReporting;
import com.soldara.jiraxporter.component.service.XporterService;
import com.soldara.jiraxporter.component.service.dto.XporterServiceResponse;
import com.soldara.jiraxporter.component.service.exception.UnableToCreateJiraXporterReport;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;
import com.soldara.jiraxporter.utils.XporterUtils;

import org.apache.log4j.Logger;

public class BulkExportProcess implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(BulkExportProcess.class);

    private XporterService xporterService;
    private String processId;
    private XporterDocGenParameters xporterDocGenParameters;
    private ProcessParameters processParameters;


    /**
     * Stays null until generation succeeds, and is set back to null after any failure or
     * interruption.
     */
    private XporterServiceResponse result;
    /**
     * Set by startTask and cleared by finishProcess.
     */
    private Thread bigTaskThread;

    private ApplicationUser user;
    private BulkXportProcessStatus status;
    private ScheduleReporting.Processor processor;

    /**
     * Reads the user from the authentication context of the calling thread, so it must be built
     * while the requesting user is logged in there. No Processor is set.
     */
    public BulkExportProcess(XporterService xporterService, XporterDocGenParameters xporterDocGenParameters, ProcessParameters processParameters) {
        this.xporterService = xporterService;
        this.xporterDocGenParameters = xporterDocGenParameters;
        this.user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        this.processId = processParameters.getExportProgressInfo().getProcessId();
        this.status = BulkXportProcessStatus.CREATED;

        this.processParameters = processParameters;
    }

    /**
     * Stores the given user and Processor as passed, for callers such as scheduled jobs that have
     * no request user to capture.
     */
    public BulkExportProcess(XporterService xporterService, XporterDocGenParameters xporterDocGenParameters, ProcessParameters processParameters, ApplicationUser appUser, ScheduleReporting.Processor processor) {
        this.xporterService = xporterService;
        this.xporterDocGenParameters = xporterDocGenParameters;
        this.user = appUser;
        this.processId = processParameters.getExportProgressInfo().getProcessId();
        this.status = BulkXportProcessStatus.CREATED;

        this.processParameters = processParameters;

        this.processor = processor;
    }

    /**
     * Each call starts a new thread named after the process id. The status becomes INPROGRESS only
     * once that thread runs.
     */
    public void startTask() {
        bigTaskThread = new Thread(this, "Xporter-" + processId);
        bigTaskThread.start();
    }

    @Override
    public void run() {
        status = BulkXportProcessStatus.INPROGRESS;
        long totalElapsedTime = XporterUtils.getNow();

        // Sets the logged-in user on the export thread so the service call runs as the process
        // user.
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(user);
        try {

            result = xporterService.generateBulkExportReport(user, processId, xporterDocGenParameters, processParameters);

        } catch (UnableToCreateJiraXporterReport e) {
            // Each failure path clears result. The return still runs the finally block, so
            // finishProcess is reached after success, failure and interruption alike.
            LOGGER.error("JIRAXPORTER error when starting Bulk Export Progress.", e);
            result = null;
            return;

        } catch (XporterInterruptException e) {
            LOGGER.info("Bulk operation was stoped by client.");
            result = null;
            return;
        } catch (Exception e) {
            LOGGER.error("Exception thrown when starting Bulk Export Progress.", e);
            result = null;
            return;
        } finally {
            LOGGER.info("Finished Bulk Export Process.");
            totalElapsedTime = XporterUtils.getNow() - totalElapsedTime;
            LOGGER.info("Total export time: " + XporterUtils.convertMSToSeconds(totalElapsedTime) + " seconds.");

            finishProcess();
        }
    }

    /**
     * Runs on the export thread at the end of run, or on the caller's thread through stopProcess.
     * The callback comes after the manager update, so it sees status DONE.
     */
    private void finishProcess() {
        status = BulkXportProcessStatus.DONE;
        BulkExportManager.getInstance().completeUndergoingTask(processId);
        bigTaskThread = null;

        if (null != processor) {
            processor.finishProcess(this);
        }
    }

    public void stopProcess() {
        finishProcess();
    }

    /**
     * Only sets stop flags. The thread and the manager entries stay as they are until run
     * finishes.
     */
    public void forceStopProcess() {
        xporterDocGenParameters.setToContinue(false);
        processParameters.stopProcess();
    }

    public String getProcessId() {
        return processId;
    }

    public ApplicationUser getUser() {
        return user;
    }

    public XporterDocGenParameters getXporterDocGenParameters() {
        return xporterDocGenParameters;
    }

    public void setXporterDocGenParameters(XporterDocGenParameters xporterDocGenParameters) {
        this.xporterDocGenParameters = xporterDocGenParameters;
    }

    public boolean isStarted() {
        return status == BulkXportProcessStatus.INPROGRESS;
    }

    public boolean isDone() {
        return status == BulkXportProcessStatus.DONE;
    }

    public XporterServiceResponse getResult() {
        return result;
    }

    public void setResult(XporterServiceResponse result) {
        this.result = result;
    }

    public BulkXportProcessStatus getStatus() {
        return status;
    }
}
