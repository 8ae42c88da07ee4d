package com.atlassian.greenhopper.service;

/** Stand-in for Jira Software's ServiceOutcome: the value a Jira Software service answered. */
public interface ServiceOutcome<T> {

    T getValue();
}
