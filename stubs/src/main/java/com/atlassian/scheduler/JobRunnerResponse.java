package com.atlassian.scheduler;

/** Stand-in for atlassian-scheduler's JobRunnerResponse: how a run ended, when it did not simply succeed. */
public final class JobRunnerResponse {

    private final String message;

    private JobRunnerResponse(String message) {
        this.message = message;
    }

    public static JobRunnerResponse aborted(String message) {
        return new JobRunnerResponse(message);
    }

    @Override
    public String toString() {
        return "aborted: " + message;
    }
}
