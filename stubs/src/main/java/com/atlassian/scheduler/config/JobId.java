package com.atlassian.scheduler.config;

/** Stand-in for atlassian-scheduler's JobId: the name of one scheduled job. */
public record JobId(String id) {

    public static JobId of(String id) {
        return new JobId(id);
    }
}
