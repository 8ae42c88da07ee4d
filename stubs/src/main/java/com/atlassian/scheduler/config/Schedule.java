package com.atlassian.scheduler.config;

/** Stand-in for atlassian-scheduler's Schedule: when a job runs, as a Quartz-syntax cron expression. */
public record Schedule(String cronExpression) {

    public static Schedule forCronExpression(String cronExpression) {
        return new Schedule(cronExpression);
    }
}
