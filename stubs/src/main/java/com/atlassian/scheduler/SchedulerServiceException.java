package com.atlassian.scheduler;

/** Stand-in for atlassian-scheduler's SchedulerServiceException: a job could not be scheduled. */
public class SchedulerServiceException extends Exception {

    public SchedulerServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
