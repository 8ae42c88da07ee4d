package com.soldara.jiraxporter.commons.document.builder.api.resolver;

import java.util.Map;

/**
 * This interface contains all methods to resolve jql queries
 * <code>DocumentBuilder</code>.
 * 
 */
public interface JQLResolver {
    /**
     * It executes the query an return the result stored in a <code>Map</code>
     * structure
     * 
     * @param jql
     *            - JQL string
     * @return - all issues found for the <code>jql</code>
     */
    public Map<String, Map<String, Object>> getIssuesMapping(String jql);

    /**
     * It executes the query an return how many issues was found
     * 
     * @param jql
     *            - JQL string
     * @return the issues found for the <code>jql</code>
     */
    public int count(String jql);
}
