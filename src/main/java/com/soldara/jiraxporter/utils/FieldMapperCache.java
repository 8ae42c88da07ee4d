/*
 * Keeps mappings per issue key in a plain HashMap with no synchronisation, and counts lookups,
 * logging the running totals at debug level on every get.
 */
package com.soldara.jiraxporter.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Field Mapper cached
 * 
 *
 */
public final class FieldMapperCache {
    
    private static final Logger LOGGER = Logger.getLogger(FieldMapperCache.class);
    private Map<String, Map<String, Object>> cache;
    
    private long cacheHits;
    private long cacheMisses;
    /**
     * cacheRequests always equals cacheHits plus cacheMisses; only get updates them, put does not.
     */
    private long cacheRequests;

    public FieldMapperCache() {
        this.cache = new HashMap<String, Map<String, Object>>();
        cacheHits = 0;
        cacheMisses = 0;
        cacheRequests = 0;
    }

    /**
     * Puts an issue in cache
     * @param key Issue ident
     * @param value Issue mappings
     */
    public void put(String key, Map<String, Object> value) {
        // Replaces any earlier entry for the key; the map is stored by reference, so later changes
        // to it show through.
        this.cache.put(key, value);
    }

    public Map<String, Object> get(String issueKey) {
        Map<String, Object> result = this.cache.get(issueKey);
        ++cacheRequests;
        if (result == null) {
            ++cacheMisses;
        } else {
            ++cacheHits;
        }
        LOGGER.debug("Cache stats -> Requests:" + cacheRequests + " Hits:" + cacheHits + " Misses:" + cacheMisses);
        return result;
    }
}
