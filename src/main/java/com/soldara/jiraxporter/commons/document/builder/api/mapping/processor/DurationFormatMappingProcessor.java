package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;

import org.apache.log4j.Logger;

/**
 * Class that formats duration values used by XPORTER document. A value in duration notation (w, d, h, m) is converted
 * to a number, and a plain number is converted to duration notation.
 * 
 * @see FunctionMappingProcessor
 * @see MappingProcessor
 * 
 */
public class DurationFormatMappingProcessor extends FunctionMappingProcessor implements MappingProcessor {

    protected static final Logger LOGGER = Logger.getLogger(DurationFormatMappingProcessor.class);

    /**
     * @param placeHolder
     * @param mappingManager
     * @param componentContainer
     * @param functionField
     */
    public DurationFormatMappingProcessor(String placeHolder, MappingManager mappingManager,
            ComponentContainer componentContainer, FunctionField functionField) {
        super(placeHolder, mappingManager, componentContainer, functionField);
    }

    /**
     * @see MappingProcessor#resolve()
     */
    @Override
    public Object resolve() {
        // A blank or missing value renders as "0".
        String renderResult = "0";
        // super.resolve() is called twice here.
        String value = super.resolve() != null ? super.resolve().toString() : "";

        if (value != null && !"".equals(value.trim())) {
            LOGGER.debug("Replacing with durationformat");

            // Any w, d, h or m marks duration notation, and the value is converted to a number.
            // Anything else must parse as a long, or Long.valueOf throws NumberFormatException,
            // which is not caught here. The two branches return different types.
            if (value.contains("w") || value.contains("d") || value.contains("h") || value.contains("m")) {
                return getComponentContainer().getDurationManager().convertToLong(value);
            } else {
                return getComponentContainer().getDurationManager().convertToString(Long.valueOf(value));
            }
        }
        return renderResult;
    }

}
