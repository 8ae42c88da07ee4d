/*
 * Contract shared by every placeholder processor: compute a value, or write into a cell.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor;

public interface FieldProcessor
{
    public Object resolve();

    public void execute() throws Exception;
}
