package com.atlassian.scheduler;

/** Stand-in for atlassian-scheduler's JobRunner: runs the jobs scheduled under its key. */
public interface JobRunner {

    /** May answer null when the job went well. */
    JobRunnerResponse runJob(JobRunnerRequest request);
}
