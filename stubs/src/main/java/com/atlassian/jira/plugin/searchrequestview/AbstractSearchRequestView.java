package com.atlassian.jira.plugin.searchrequestview;

import java.io.Writer;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;

/** Stand-in for Jira's AbstractSearchRequestView: a module that writes search results in its own format (/sr/&lt;module&gt;). */
public abstract class AbstractSearchRequestView {

    public abstract void writeSearchResults(SearchRequest searchRequest, SearchRequestParams params, Writer writer) throws SearchException;
}
