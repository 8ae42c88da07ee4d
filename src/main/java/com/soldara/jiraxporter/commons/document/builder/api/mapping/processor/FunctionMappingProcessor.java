package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;

/**
 * This class is responsible to process the function mappings to be used by XPORTER document. The value is resolved
 * from the field name of the function field.
 * 
 * @see BasicMappingProcessor
 * @see MappingProcessor
 *
 */
public class FunctionMappingProcessor extends BasicMappingProcessor implements MappingProcessor {

    /* Functions field */
    private FunctionField functionField;

    /**
     * @param placeHolder
     * @param mappingManager
     * @param componentContainer
     * @param functionField
     */
    public FunctionMappingProcessor(String placeHolder, MappingManager mappingManager,
            ComponentContainer componentContainer, FunctionField functionField) {
        super(placeHolder, mappingManager, componentContainer);
        this.functionField = functionField;
    }

    /**
     * @return the functionField
     */
    public FunctionField getFunctionField() {
        return functionField;
    }

    /**
     * @see MappingProcessor#resolve()
     */
    @Override
    public Object resolve() {
        // The lookup key comes from the function field's field name, not from the place holder
        // given to the constructor. getFieldName is applied both before and after
        // replaceIterations.
        String placeHolder = XporterBuilderUtils.getFieldName(getFunctionField().getFieldName());
        if (getMappingManager() != null) {
            placeHolder = XporterBuilderUtils.replaceIterations(placeHolder, getMappingManager());
            // Both fallback paths yield an empty string, matching what MappingManager.getValue
            // returns for an unknown key.
            if (getMappingManager().getValue(XporterBuilderUtils.getFieldName(placeHolder)) != null) {
                return getMappingManager().getValue(XporterBuilderUtils.getFieldName(placeHolder));
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

}
