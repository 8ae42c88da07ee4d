package com.soldara.jiraxporter.commons.document.builder.api.mapping.manager;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Class responsible for managing mappings, as the data belonging to the issue
 * to be exported or shared variables.
 *
 */
public class MappingManager {

    private static final Logger LOGGER = Logger.getLogger(MappingManager.class);

    /** Issue from which all the information will be exported. */
    private Map<String, Object> issueMap;

    /** Container of all the variables used by the document. */
    private Map<String, Object> sharedVariables;

    /**
     * Keyed by variable name; each value is the issue map that addToClauseIssues stored under that
     * name.
     */
    private Map<String, Map<String, Map<String, Object>>> clauseIssues;

    /**
     * @param issueMap
     *            Map <String, Object>
     * @param sharedVariables
     *            Map <String, Object>
     */
    public MappingManager(Map<String, Object> issueMap, Map<String, Object> sharedVariables) {
        this.issueMap = issueMap;
        this.sharedVariables = sharedVariables;
        // Starts empty so addToClauseIssues can put into it without a null check.
        this.clauseIssues = new HashMap<String, Map<String, Map<String, Object>>>();
    }

    /**
     * @param issueMap
     *            Map <String, Object>
     * @param sharedVariables
     *            Map <String, Object>
     * @param clauseIssues
     *            Map <String, Map<String, Map<String, Object>>>
     */
    public MappingManager(Map<String, Object> issueMap, Map<String, Object> sharedVariables,
            Map<String, Map<String, Map<String, Object>>> clauseIssues) {
        this.issueMap = issueMap;
        this.sharedVariables = sharedVariables;
        this.clauseIssues = clauseIssues;
    }

    /**
     * Gets the right mapping associated with the key and returns its value.
     * 
     * @param key
     *            the key to search.
     * @return Object with the corresponding value.
     */
    public Object getValue(String key) {
        // Shared variables take precedence over issue fields. A key whose shared value is null
        // falls through to the issue map. When neither map has a non-null value, an empty string
        // is returned instead of null.
        LOGGER.debug("Loading value for key: " + key);
        if (this.sharedVariables != null && this.sharedVariables.get(key) != null) {
            LOGGER.debug("Returning value:" + this.sharedVariables.get(key));
            return this.sharedVariables.get(key);
        }
        if (this.issueMap != null) {
            LOGGER.debug("Returning value:" + this.issueMap.get(key));
            if (this.issueMap.get(key) != null) {
                return this.issueMap.get(key);
            }
        }
        LOGGER.debug("Returning null...");
        return "";
    }

    /**
     * Updates the variables with a new value (or creates a new one) .
     * 
     * @param key
     *            the key to be updated.
     * @param value
     *            the new Object value.
     */
    public void updateValue(String key, Object value) {
        LOGGER.debug("Updateing variable:" + key + " value:" + value);
        // Writes only to sharedVariables, so the new value hides any issue field with the same key
        // in getValue. Unlike getValue, this requires sharedVariables to be non-null.
        this.sharedVariables.put(key, value);
    }

    /**
     * Shared variables are copied last so they overwrite issue fields with the same key. The
     * result is a new map, so changing it leaves the manager untouched.
     */
    public Map<String, Object> getMergedMapping() {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        if (this.issueMap != null) {
            resultMap.putAll(this.issueMap);
        }
        if (this.sharedVariables != null) {
            resultMap.putAll(this.sharedVariables);
        }
        return resultMap;
    }

    /**
     * Returns the map itself. Changes made through it are seen by getValue.
     */
    public Map<String, Object> getIssueMap() {
        return issueMap;
    }

    /**
     * Flattens the given issues into issueMap, not into the clauseIssues field. Two entries each
     * holding "summary" give the keys "JQLIssues[0].summary" and "JQLIssues[1].summary". The index
     * follows the iteration order of the given map. Requires issueMap to be non-null.
     */
    public void setClauseIssues(Map<String, Map<String, Object>> clauseIssues) {
        int count = 0;
        for (Map.Entry<String, Map<String, Object>> entry : clauseIssues.entrySet()) {
            for (Map.Entry<String, Object> item : entry.getValue().entrySet()) {
                issueMap.put(String.format("%s[%d].%s", "JQLIssues", count, item.getKey()),
                        item.getValue());
            }
            count++;
        }
    }

    public Map<String, Map<String, Map<String, Object>>> getClauseIssues() {
        return clauseIssues;
    }

    public void addToClauseIssues(String variableName, Map<String, Map<String, Object>> issues) {
        this.clauseIssues.put(variableName, issues);
    }

}
