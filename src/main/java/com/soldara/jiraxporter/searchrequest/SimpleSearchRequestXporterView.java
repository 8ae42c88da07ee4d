/*
 * Declares a Jira search request view based on AbstractSearchRequestView whose writeSearchResults
 * override has an empty body, so nothing is written to the Writer and no SearchException is
 * raised.
 */
package com.soldara.jiraxporter.searchrequest;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.plugin.searchrequestview.AbstractSearchRequestView;
import com.atlassian.jira.plugin.searchrequestview.SearchRequestParams;

import java.io.Writer;

public class SimpleSearchRequestXporterView extends AbstractSearchRequestView {

    @Override
    public void writeSearchResults(SearchRequest searchRequest, SearchRequestParams searchRequestParams, Writer out) throws SearchException {

    }

}
