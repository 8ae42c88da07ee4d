package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;

import org.apache.log4j.Logger;

/**
 * This class process mappings that hold a JQL query and returns the number of issues found by that query. If the
 * query makes reference to other mappings, they will be resolved before the query is executed.
 * 
 * @see BasicMappingProcessor
 * @see MappingProcessor
 *
 */
public class JQLCountMappingProcessor extends BasicMappingProcessor implements MappingProcessor {

    protected static final Logger LOGGER = Logger.getLogger(WikiMappingProcessor.class);

    /* Length of the prefix that precedes the JQL query in the place holder */

    private static final int START_POSITION = 11;

    /**
     * @param placeHolder
     * @param mappingManager
     * @param componentContainer
     */
    public JQLCountMappingProcessor(String placeHolder, MappingManager mappingManager,
            ComponentContainer componentContainer) {
        super(placeHolder, mappingManager, componentContainer);
    }

    /**
     * @see MappingProcessor#resolve()
     */
    @Override
    public Object resolve() {
        // A place holder shorter than 12 characters throws StringIndexOutOfBoundsException. One of
        // exactly 12 characters gives an empty query.
        String jqlQuery = getPlaceHolder().substring(START_POSITION, getPlaceHolder().length() - 1);
        // Nested place holders are resolved before the query runs. If the whole query is a single
        // place holder, its resolved object is returned as is, so it must be a String for the
        // cast.
        jqlQuery = (String) preResolve(jqlQuery);
        return String.valueOf(getComponentContainer().getJqlResolver().count(jqlQuery));
    }

}
