package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;

/** Stand-in for atlassian-scheduler's JobRunnerRequest: the job a runner is asked to run. */
public interface JobRunnerRequest {

    JobConfig getJobConfig();
}
