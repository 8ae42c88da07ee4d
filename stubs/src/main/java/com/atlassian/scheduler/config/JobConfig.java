package com.atlassian.scheduler.config;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for atlassian-scheduler's JobConfig: the runner, schedule and parameters of a job. */
public record JobConfig(JobRunnerKey jobRunnerKey, Schedule schedule, Map<String, Serializable> parameters) {

    public static JobConfig forJobRunnerKey(JobRunnerKey key) {
        // The schedule starts as null in this stub, unlike atlassian-scheduler's JobConfig, which
        // defaults to running once, at once.
        return new JobConfig(key, null, Collections.emptyMap());
    }

    public JobConfig withSchedule(Schedule newSchedule) {
        return new JobConfig(jobRunnerKey, newSchedule, parameters);
    }

    public JobConfig withParameters(Map<String, Serializable> newParameters) {
        return new JobConfig(jobRunnerKey, schedule, Collections.unmodifiableMap(new HashMap<>(newParameters)));
    }

    public Map<String, Serializable> getParameters() {
        return parameters;
    }
}
