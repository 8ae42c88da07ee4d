package com.soldara.jiraxporter.commons.document.builder.api.mapping;

import java.util.List;
import java.util.Map;

/**
 * Loads the mapped fields of Jira issues for a template.
 */
public interface XporterJIRAIssueMappingLoader {

    /**
     * @param issueKeys keys of the issues to map
     * @param usedMappings mappings used by the template
     * @return the mapped issues, keyed by execution context
     */
    public Map<String, List<Map<String, Object>>> loadMapping(List<String> issueKeys, List<String> usedMappings);

    /**
     * Loads the mapped issues into the given result.
     */
    public void loadMapping(List<String> issueKeys, List<String> usedMappings, Map<String, List<Map<String, Object>>> result);
}
