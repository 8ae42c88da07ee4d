package com.atlassian.jira.web.bean;

/** Stand-in for Jira's PagerFilter: which page of search results to return; the one used here is all of them. */
public final class PagerFilter {

    private static final PagerFilter UNLIMITED = new PagerFilter();

    private PagerFilter() {
    }

    public static PagerFilter getUnlimitedFilter() {
        // Every call hands out this one shared instance; Jira builds a new unlimited filter each
        // time.
        return UNLIMITED;
    }
}
