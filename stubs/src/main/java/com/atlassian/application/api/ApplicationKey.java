package com.atlassian.application.api;

/** Stand-in for the application API's ApplicationKey: the key of a Jira application such as "jira-software". */
public record ApplicationKey(String value) {

    public static ApplicationKey valueOf(String value) {
        return new ApplicationKey(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
