/*
 * Adds a FunctionField to the generic processor. getValue reads the value straight from the
 * mapping manager, keyed by the field name that XporterBuilderUtils extracts from the function's
 * field name, instead of going through the mapping processor lookup. A null value becomes an empty
 * string. Because the base resolve delegates to getValue, resolve returns this value too.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor;

import com.aspose.cells.Cell;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;

public class FunctionFieldProcessor extends GenericFieldProcessor
{

    /**
     * May be null; subclasses check it for null before deciding between function handling and
     * plain writing.
     */
    private FunctionField functionField;

    public FunctionFieldProcessor(final String placeholder, final Worksheet sheet, final Cell cell,
            final ComponentContainer componentContainer, final MappingManager mappingManager,
            final MappingProcessorLookup mappingProcessorLookup, final FunctionField functionField)
    {
        super(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup);
        this.functionField = functionField;
    }

    protected FunctionField getFunctionField()
    {
        return functionField;
    }

    @Override
    protected Object getValue()
    {

        // Assumes the function field is set, since it dereferences it directly.
        Object placeHolderValue = getMappingManager().getValue(
                XporterBuilderUtils.getFieldName(this.getFunctionField().getFieldName()));

        if (placeHolderValue == null)
            return "";
        return placeHolderValue;
    }

}
