/*
 * Handles "html" and "wiki" function placeholders. It strips the field name to an inner
 * placeholder and resolves it. The value then goes through the processor of the full placeholder
 * and is written as HTML through the parent's setValue. For any other function name, the cell is
 * left unchanged. With no function field, the resolved value is written raw.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor;

import com.aspose.cells.Cell;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;

public class JavascriptMappingFieldProcessor extends HTMLWikiFieldProcessor
{

    public JavascriptMappingFieldProcessor(final String placeholder, final Worksheet sheet, final Cell cell,
            final ComponentContainer componentContainer, final MappingManager mappingManager,
            final MappingProcessorLookup mappingProcessorLookup, final FunctionField functionField)
    {
        super(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup, functionField);
    }

    @Override
    public void execute() throws Exception {

            String newPlaceholder = getPlaceholder();

            if (null != getFunctionField())
            {
                // Removes the first two characters and the last one, so "${description}" becomes
                // "description".
                newPlaceholder = getFunctionField().getFieldName().substring(2,
                        getFunctionField().getFieldName().length() - 1);
            }
            // The resolved object must be a String or null, because of the cast.
            String value = (String) getMappingProcessorLookup()
                    .lookup(newPlaceholder, getMappingManager(), getComponentContainer()).resolve();

            if (null != getFunctionField())
            {
                if ("html".equals(getFunctionField().getFunctionName())
                        || "wiki".equals(getFunctionField().getFunctionName()))
                {
                    value = (String) getMappingProcessorLookup().lookup(getPlaceholder(), getMappingManager(), getComponentContainer()).process(
                            value);
                    // super goes to HTMLWikiFieldProcessor.setValue, which calls setHtmlString.
                    // The else branch instead uses this class's plain override.
                    super.setValue(getCell(), value);
                }

            }
            else
            {
                setValue(getCell(), value);
            }
    }

    /**
     * Writes the value unchanged as a cell value, with no HTML interpretation.
     */
    @Override
    protected void setValue(final Cell cell, final Object value) {

        cell.setValue(value);
    }
}
