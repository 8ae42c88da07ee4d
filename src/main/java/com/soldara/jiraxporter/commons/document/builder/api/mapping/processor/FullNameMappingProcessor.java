package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;

import org.apache.log4j.Logger;

/**
 * Processor that returns the full name of a user. This class will use the value as username to return the full name
 * corresponding to that username.
 * 
 * @see FunctionMappingProcessor
 * @see MappingProcessor
 *
 */
public class FullNameMappingProcessor extends FunctionMappingProcessor implements MappingProcessor {

    protected static final Logger LOGGER = Logger.getLogger(FullNameMappingProcessor.class);

    /**
     * @param placeHolder
     * @param mappingManager
     * @param componentContainer
     * @param functionField
     */
    public FullNameMappingProcessor(String placeHolder, MappingManager mappingManager,
            ComponentContainer componentContainer, FunctionField functionField) {
        super(placeHolder, mappingManager, componentContainer, functionField);
    }

    /**
     * @see MappingProcessor#resolve()
     */
    @SuppressWarnings("deprecation")
    @Override
    public Object resolve() {
        String renderResult = "";
        // The value must be a String; the cast sits outside the try.
        String value = (String) super.resolve();
        LOGGER.debug("value: " + value);
        try {
            // A null value skips the lookup and yields an empty string. An unknown user or a
            // failed lookup also yields an empty string, logged at warn or error level.
            if (value != null) {
                String fullname = null;
                if (getComponentContainer().getUserManager().retrieveFullNameByUsername(value) != null) {
                    // The user lookup is performed twice on the success path.
                    fullname = getComponentContainer().getUserManager().retrieveFullNameByUsername(value);
                    renderResult = fullname;
                } else {
                    LOGGER.warn("Unrecognized user: " + value);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error formating user full name", e);
        }
        return renderResult;
    }

}
