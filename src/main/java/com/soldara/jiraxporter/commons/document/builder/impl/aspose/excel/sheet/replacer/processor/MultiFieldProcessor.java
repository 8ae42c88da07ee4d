/*
 * Resolves placeholders that share a cell with other content. execute resolves through the mapping
 * processor lookup and substitutes the result into the cell text with the base setValue. resolve
 * reads the value from the mapping manager by the field name of the placeholder.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor;

import com.aspose.cells.Cell;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiFieldProcessor extends GenericFieldProcessor
{

    public MultiFieldProcessor(final String placeholder, final Worksheet sheet, final Cell cell,
            final ComponentContainer componentContainer, final MappingManager mappingManager,
            final MappingProcessorLookup mappingProcessorLookup)
    {
        super(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup);
    }

    @Override
    public void execute() throws Exception
    {
        super.setValue(this.getCell(), this.getMappingProcessorLookup()
                .lookup(this.getPlaceholder(), getMappingManager(), getComponentContainer()).resolve());
    }

    @Override
    public Object resolve()
    {
        // Starts from the placeholder itself, not from the cell's text, so for "${a}" with value 5
        // the result is "5".
        String cellValue = this.getPlaceholder();
        Object placeHolderValue = getMappingManager()
                .getValue(XporterBuilderUtils.getFieldName(this.getPlaceholder()));

        String newValue;

        // A null value, or a placeholder that contains #{break} or #{continue}, replaces the
        // placeholder with an empty string.
        if (placeHolderValue != null && !cellValue.contains("#{break}") && !cellValue.contains("#{continue}"))
            newValue = cellValue.replaceFirst(Pattern.quote(this.getPlaceholder()),
                    Matcher.quoteReplacement(placeHolderValue.toString()));
        else
            newValue = cellValue.replaceFirst(Pattern.quote(this.getPlaceholder()), "");

        return newValue;
    }

}
