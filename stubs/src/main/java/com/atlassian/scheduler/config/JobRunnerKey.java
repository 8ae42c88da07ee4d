package com.atlassian.scheduler.config;

/** Stand-in for atlassian-scheduler's JobRunnerKey: the name a job runner is registered under. */
public record JobRunnerKey(String key) {

    public static JobRunnerKey of(String key) {
        return new JobRunnerKey(key);
    }
}
