/*
 * Fills a cell whose whole content is one placeholder. execute passes the base resolve result,
 * where null becomes "", to setValue. setValue overwrites the entire cell rather than substituting
 * text inside it.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor;

import com.aspose.cells.Cell;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;

public class SingleFieldProcessor extends GenericFieldProcessor
{

    public SingleFieldProcessor(final String placeholder, final Worksheet sheet, final Cell cell,
            final ComponentContainer componentContainer, final MappingManager mappingManager,
            final MappingProcessorLookup mappingProcessorLookup)
    {
        super(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup);
    }

    @Override
    public void execute() throws Exception
    {
        this.setValue(this.getCell(), this.resolve());
    }

    @Override
    protected void setValue(final Cell cell, final Object value)
    {

        Object newValue = value;

        // Only strings are changed: "a\r\nb" becomes "a\nb", and a lone "\r" is left as is.
        // Non-string values such as numbers keep their type in the cell.
        if (value instanceof String)
        {
            newValue = ((String) value).replaceAll("\r\n", "\n");
        }

        cell.setValue(newValue);
    }

}
