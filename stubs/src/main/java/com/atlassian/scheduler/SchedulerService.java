package com.atlassian.scheduler;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.quartz.CronExpression;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

/**
 * Stand-in for atlassian-scheduler's SchedulerService: jobs run by Quartz cron expressions; a background
 * thread looks every second for due jobs and runs them with the runner registered under their key.
 */
public class SchedulerService {

    private static final Logger LOGGER = Logger.getLogger(SchedulerService.class);

    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    /**
     * Jobs live only in these maps, so they vanish on restart; atlassian-scheduler persists jobs
     * that run once per cluster.
     */
    private final Map<JobId, JobConfig> jobs = new ConcurrentHashMap<>();
    private final Map<JobId, CronExpression> crons = new ConcurrentHashMap<>();
    private final Map<JobId, Date> nextRuns = new ConcurrentHashMap<>();

    public SchedulerService() {
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "scheduler");
            thread.setDaemon(true);
            return thread;
        });
        timer.scheduleWithFixedDelay(this::runDueJobs, 1, 1, TimeUnit.SECONDS);
    }

    public void registerJobRunner(JobRunnerKey key, JobRunner runner) {
        runners.put(key, runner);
    }

    public void unregisterJobRunner(JobRunnerKey key) {
        runners.remove(key);
    }

    /** Replaces any job with that id; an invalid cron expression throws. */
    public void scheduleJob(JobId id, JobConfig config) throws SchedulerServiceException {
        CronExpression cron;
        try {
            // Only the cron expression is read, so times follow the JVM's default time zone and
            // interval schedules are unknown, unlike atlassian-scheduler.
            cron = new CronExpression(config.schedule().cronExpression());
        } catch (ParseException e) {
            throw new SchedulerServiceException("Invalid cron expression: " + config.schedule().cronExpression(), e);
        }
        unscheduleJob(id);
        jobs.put(id, config);
        crons.put(id, cron);
        planNextRun(id, cron, new Date());
    }

    public void unscheduleJob(JobId id) {
        jobs.remove(id);
        crons.remove(id);
        nextRuns.remove(id);
    }

    private void runDueJobs() {
        Date now = new Date();
        nextRuns.forEach((id, next) -> {
            JobConfig config = jobs.get(id);
            CronExpression cron = crons.get(id);
            if (config != null && cron != null && !next.after(now)) {
                planNextRun(id, cron, now);
                run(id, config);
            }
        });
    }

    /** A cron expression with no time left ends its job's runs. */
    private void planNextRun(JobId id, CronExpression cron, Date after) {
        Date next = cron.getNextValidTimeAfter(after);
        if (next == null) {
            nextRuns.remove(id);
        } else {
            nextRuns.put(id, next);
        }
    }

    private void run(JobId id, JobConfig config) {
        JobRunner runner = runners.get(config.jobRunnerKey());
        if (runner == null) {
            LOGGER.warn("No job runner registered for " + id);
            return;
        }
        try {
            JobRunnerResponse response = runner.runJob(() -> config);
            LOGGER.info("Job " + id + " ran" + (response == null ? "" : ": " + response));
        } catch (RuntimeException e) {
            LOGGER.error("Job " + id + " failed", e);
        }
    }
}
