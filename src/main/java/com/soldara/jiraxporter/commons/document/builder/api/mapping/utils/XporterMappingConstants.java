package com.soldara.jiraxporter.commons.document.builder.api.mapping.utils;

/**
 * Class that has string constants for xporter macros
 */
public interface XporterMappingConstants
{
    //Empty Map
    String EMPTY_MAP = "";
    //0 (String)
    String ZERO_VALUE_STRING = "0";
    //FILTER ATTR IN FOR LOOP
    String FILTERATTR = "filter";
    /**
     * Name of the for-loop attribute that carries the JQL clause.
     */
    String JQLATTR = "clause";
}
