package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Class that implements the {escape} function used by XPORTER document. This class is responsible to convert the value
 * to an escaped string.
 * 
 * @see FunctionMappingProcessor
 *
 */
public class EscapeMappingProcessor extends FunctionMappingProcessor implements MappingProcessor {

    protected static final Logger LOGGER = Logger.getLogger(EscapeMappingProcessor.class);

    /**
     * @param placeHolder
     * @param mappingManager
     * @param componentContainer
     * @param functionField
     */
    public EscapeMappingProcessor(String placeHolder, MappingManager mappingManager,
                                  ComponentContainer componentContainer, FunctionField functionField) {
        super(placeHolder, mappingManager, componentContainer, functionField);
    }


    @Override
    public Object resolve() {
        // Escapes quotes, backslashes and control characters by JavaScript string rules. The
        // resolved value must be a String, or the cast throws. commons-lang returns null for a
        // null input.
        return StringEscapeUtils.escapeJavaScript((String) super.resolve());
    }
}
