package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;

import org.apache.log4j.Logger;

/**
 * Processor that returns the email address of a user. This class will use the value as username to return the
 * emailAddress corresponding to that user.
 * 
 * @see FunctionMappingProcessor
 * @see MappingProcessor
 *
 */
public class EmailAddressMappingProcessor extends FunctionMappingProcessor implements MappingProcessor {

    protected static final Logger LOGGER = Logger.getLogger(EmailAddressMappingProcessor.class);

    /**
     * @param placeHolder
     * @param mappingManager
     * @param componentContainer
     * @param functionField
     */
    public EmailAddressMappingProcessor(String placeHolder, MappingManager mappingManager,
            ComponentContainer componentContainer, FunctionField functionField) {
        super(placeHolder, mappingManager, componentContainer, functionField);
    }

    /**
     * @see MappingProcessor#resolve()
     */
    @SuppressWarnings("deprecation")
    @Override
    public Object resolve() {
        // The value is used as a username. An unknown user or a failed lookup yields an empty
        // string, logged at warn or error level.
        LOGGER.debug("Replacing with emailAddress");
        String renderResult = "";

        // The cast sits outside the try, so a value that is not a String throws from resolve.
        String value = (String) super.resolve();
        try {
            String emailAddress = null;
            // The user lookup is performed twice on the success path.
            if (getComponentContainer().getUserManager().retrieveEmailByUsername(value) != null) {
                emailAddress = getComponentContainer().getUserManager().retrieveEmailByUsername(value);
                renderResult = emailAddress;
            } else {
                LOGGER.warn("Unrecognized user: " + value);
            }
        } catch (Exception e) {
            LOGGER.error("Error formating user email address", e);
        }
        return renderResult;
    }

}
