/*
 * Turns stored scheduled-report records into cron jobs in the plugin scheduler. start registers
 * ScheduleReporting as the runner for one fixed key, then schedules each enabled record with its
 * settings copied into job parameters. enableJob and disableJob add or remove single reports
 * later, and stop unschedules everything and unregisters the runner. The jobs map links each
 * report id to its JobId; it is static, so every instance shares it, and each start call replaces
 * it. start must run before stop or disableJob, because jobs is null until then.
 */
package com.soldara.jiraxporter.component;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.soldara.jiraxporter.ao.entity.XporterScheduledReport;
import com.soldara.jiraxporter.ao.service.XporterScheduledReportAOService;
import com.soldara.jiraxporter.component.scheduler.ScheduleReporting;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ScheduledReportsManager {

	private static final Logger LOGGER = Logger.getLogger(ScheduledReportsManager.class);

    /**
     * One runner key serves all report jobs. Per-report settings travel in the job parameters, not
     * in the key.
     */
    private static final JobRunnerKey SCHEDULE_REPORT_KEY = JobRunnerKey.of(ScheduleReporting.class.getName());

    /**
     * Static counter used only to make job ids distinct; for example, the third job scheduled gets
     * the class name followed by ":2". stop does not reset it.
     */
    private static int jobIndex = 0;
    private static Map<Integer, JobId> jobs;

    private final SchedulerService schedulerService;
    private XporterScheduledReportAOService xporterScheduledReportsService;
	private ScheduleReporting scheduleReporting;

    ScheduledReportsManager(SchedulerService schedulerService,
    		XporterScheduledReportAOService xporterScheduledReportsService, ScheduleReporting scheduleReporting) {
        this.schedulerService = schedulerService;
        this.xporterScheduledReportsService = xporterScheduledReportsService;
        this.scheduleReporting = scheduleReporting;
    }

    public void start() {
    	registerRunner();
        // Recreated on each start, which drops any ids left from an earlier run before the enabled
        // reports are scheduled again.
        jobs = new HashMap<Integer, JobId>();

        List<XporterScheduledReport> scheduledReports = xporterScheduledReportsService.getAll();
        for (XporterScheduledReport xporterScheduledReport : scheduledReports) {
        	if (xporterScheduledReport.isEnabled()) {
        		scheduleReport(xporterScheduledReport);
        	}
        }
    }

    public void stop() {
    	// Unschedules with toRemove false because removing keys while iterating keySet would throw
    	// ConcurrentModificationException. The map is cleared afterwards instead.
    	for (Integer scheduledReportId : jobs.keySet()) {
    		unscheduleJob(scheduledReportId, false);
    	}
    	jobs.clear();
    	unregisterRunner();
    }
    
    /**
     * Scheduling an id that is already in the map replaces the JobId stored for it.
     */
    public void enableJob(XporterScheduledReport xporterScheduledReport) {
    	scheduleReport(xporterScheduledReport);
    }
    
    public void disableJob(Integer scheduledReportId) {
    	unscheduleJob(scheduledReportId, true);
    }

    private void registerRunner() {
        schedulerService.registerJobRunner(SCHEDULE_REPORT_KEY, scheduleReporting);
    }

    private void unregisterRunner() {
        schedulerService.unregisterJobRunner(SCHEDULE_REPORT_KEY);
    }

    private void scheduleJob(Integer scheduledReportId, Schedule schedule, Map<String, Serializable> params) {
    	try {
            JobConfig jobConfig = JobConfig.forJobRunnerKey(SCHEDULE_REPORT_KEY);
            if (null != schedule) {
            	jobConfig = jobConfig.withSchedule(schedule);
            }
            if (null != params) {
            	jobConfig = jobConfig.withParameters(params);
            }
            
            // The index is taken and advanced before scheduleJob is called, so a failed call still
            // consumes a number.
            JobId jobId = JobId.of(ScheduledReportsManager.class.getName() + ":" + jobIndex++);
            schedulerService.scheduleJob(jobId, jobConfig);

            // The job is recorded only after the scheduler accepts it. On
            // SchedulerServiceException the error is logged and the report stays untracked.
            jobs.put(scheduledReportId, jobId);

        } catch (SchedulerServiceException ssExc) {
            LOGGER.error("Error scheduling Scheduled Report:", ssExc);
        }
	}
    
    private void unscheduleJob(Integer scheduledReportId, boolean toRemove) {
    	// An id that was never scheduled yields a null JobId here.
    	schedulerService.unscheduleJob(jobs.get(scheduledReportId));
    	if (toRemove) {
    		jobs.remove(scheduledReportId);
    	}
    }

	private void scheduleReport(XporterScheduledReport xporterScheduledReport) {
	    Schedule schedule = Schedule.forCronExpression(xporterScheduledReport.getCronExpression());
	    Map<String, Serializable> params = new HashMap<String, Serializable>();
	    // Each flag is always stored, while its dependent value is added only when the flag is
	    // true. The runner must therefore check a flag before reading values such as jql or
	    // filterId.
	    params.put("jqlFlag", xporterScheduledReport.isJqlFlag());
	    if (xporterScheduledReport.isJqlFlag()) {
	    	params.put("jql", xporterScheduledReport.getJql());
	    }
	    params.put("filterFlag", xporterScheduledReport.isFilterFlag());
	    if (xporterScheduledReport.isFilterFlag()) {
	    	params.put("filterId", xporterScheduledReport.getFilterId());
	    }
	    params.put("automatedFlag", xporterScheduledReport.isAutomatedFlag());
	    params.put("templateId", xporterScheduledReport.getTemplateId());
	    params.put("outputFormat", xporterScheduledReport.getOutputFormat());
	    params.put("fileName", xporterScheduledReport.getFileName());
	    params.put("saveLocallyFlag", xporterScheduledReport.isSaveLocallyFlag());
	    if (xporterScheduledReport.isSaveLocallyFlag()) {
	    	params.put("saveLocallyPath", xporterScheduledReport.getSaveLocallyPath());
	    }
	    params.put("uploadFlag", xporterScheduledReport.isUploadFlag());
	    if (xporterScheduledReport.isUploadFlag()) {
	    	params.put("fileServerId", xporterScheduledReport.getFileServerId());
	    }
	    params.put("sendEmailFlag", xporterScheduledReport.isSendEmailFlag());
	    // The five email fields are added together, and only when sending is enabled.
	    if (xporterScheduledReport.isSendEmailFlag()) {
	    	params.put("emailTo", xporterScheduledReport.getEmailTo());
	    	params.put("emailSubject", xporterScheduledReport.getEmailSubject());
	    	params.put("emailCc", xporterScheduledReport.getEmailCc());
	    	params.put("emailBcc", xporterScheduledReport.getEmailBcc());
	    	params.put("emailBody", xporterScheduledReport.getEmailBody());
	    }
	    // Stored under the key "runAS" with exactly this casing, which any reader of the
	    // parameters must match.
	    params.put("runAS", xporterScheduledReport.getRunAs());
	    scheduleJob(xporterScheduledReport.getID(), schedule, params);
	}
}
