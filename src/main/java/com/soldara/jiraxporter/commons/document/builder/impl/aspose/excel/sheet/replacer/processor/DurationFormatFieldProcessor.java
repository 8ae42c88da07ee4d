/*
 * Writes a duration into the cell for a function placeholder. It strips the function's field name
 * down to an inner placeholder and resolves it through the mapping processor lookup. When the
 * function is "durationformat" and the value is non-empty, it runs the value through the full
 * placeholder's processor. The result is then turned into a number of units or into duration text
 * by the duration manager and written as HTML through the parent's setValue. Without a function
 * field, the resolved value is written raw through this class's own setValue override.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor;

import com.aspose.cells.Cell;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;

public class DurationFormatFieldProcessor extends HTMLWikiFieldProcessor
{

    public DurationFormatFieldProcessor(final String placeholder, final Worksheet sheet, final Cell cell,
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
            // Drops the first two characters and the last one, so a field name of "${timespent}"
            // becomes "timespent".
            newPlaceholder = getFunctionField().getFieldName().substring(2,
                    getFunctionField().getFieldName().length() - 1);
        }
        String value = getMappingProcessorLookup().lookup(newPlaceholder, getMappingManager(), getComponentContainer())
                .resolve().toString();

        // If there is a function field but the value is empty, nothing is written. The same holds
        // for any function name other than "durationformat": the cell keeps its previous content.
        if (null != getFunctionField() && !value.isEmpty())
        {

            if ("durationformat".equals(getFunctionField().getFunctionName()))
            {
                value = (String) getMappingProcessorLookup().lookup(getPlaceholder(), getMappingManager(), getComponentContainer()).process(
                        value);

                // Text containing any of the letters w, d, h or m is read as duration text and
                // written as its long value, so a value like "1d 2h" becomes a decimal string. Any
                // other text must parse as a double, and a value like "5s" makes parseDouble throw
                // out of execute.
                if (value.contains("w") || value.contains("d") || value.contains("h") || value.contains("m"))
                    super.setValue(this.getCell(), String.valueOf(getComponentContainer().getDurationManager().convertToLong(value)));
                else
                {
                    // A fractional number is truncated by longValue before conversion, so "2.9"
                    // becomes 2.
                    Double number = Double.parseDouble(value);
                    super.setValue(this.getCell(), getComponentContainer().getDurationManager()
                            .convertToString(number.longValue()));
                }
            }

        }
        else
        {
            setValue(getCell(), value);
        }
    }

    /**
     * Writes the object as a plain cell value. Only the branch with no function field uses it; the
     * duration branch calls super to go through the parent's HTML write instead.
     */
    @Override
    protected void setValue(final Cell cell, final Object value) {

        cell.setValue(value);
    }
}
