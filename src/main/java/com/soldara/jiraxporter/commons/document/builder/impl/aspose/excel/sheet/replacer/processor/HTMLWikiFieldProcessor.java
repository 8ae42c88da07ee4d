/*
 * Writes rich text into the cell as HTML. execute resolves the placeholder through the mapping
 * processor lookup and hands the string to setHtmlString. Both resolve methods parse HTML with
 * Jsoup and let the resource manager rewrite each img element. They then serialize the body
 * element and strip "amp;". resolve() reads the raw value from the mapping manager using the
 * function field's name, while resolve(String) works on text supplied by the caller.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor;

import com.aspose.cells.Cell;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HTMLWikiFieldProcessor extends FunctionFieldProcessor
{

    public HTMLWikiFieldProcessor(final String placeholder, final Worksheet sheet, final Cell cell,
            final ComponentContainer componentContainer, final MappingManager mappingManager,
            final MappingProcessorLookup mappingProcessorLookup, final FunctionField functionField)
    {
        super(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup, functionField);
    }

    @Override
    public void execute() throws Exception
    {
        String htmlValue;

        htmlValue = (String) getMappingProcessorLookup()
                .lookup(getPlaceholder(), getMappingManager(), getComponentContainer()).resolve();

        this.setValue(this.getCell(), htmlValue);
    }

    @Override
    protected void setValue(final Cell cell, final Object value)
    {

        // The value must be a String or null, because of the cast. Subclasses reach this method
        // through super.setValue to write HTML.
        cell.setHtmlString((String) value);
    }

    /**
     * A null input is returned as null, whereas resolve() treats null as an empty document.
     */
    public String resolve(String value)
    {
        if (value != null)
        {
            String newValue = value;

            Document doc = Jsoup.parse(value);

            Elements images = doc.select("img");

            for (Element element : images)
            {
                getComponentContainer().getResourceManager().normalizeImageUrl(element);
            }

            // The serialized Elements include the enclosing body tags themselves, not just their
            // inner content.
            newValue = doc.getElementsByTag("body").toString();

            // Drops every "amp;" so that the "&amp;" written by the serializer becomes "&"; for
            // example, "a &amp; b" turns into "a & b".
            newValue = newValue.replaceAll("amp;", "");

            LOGGER.debug("Will insert html:" + newValue);

            return newValue;
        }
        else
            return value;

    }

    @Override
    public Object resolve()
    {
        String value = (String) getMappingManager().getValue(
                XporterBuilderUtils.getFieldName(this.getFunctionField().getFieldName()));
        String newValue = value;

        // A missing value still yields a serialized empty body element, not an empty string.
        Document doc = Jsoup.parse(value != null ? value : "");

        Elements images = doc.select("img");

        for (Element element : images)
        {
            getComponentContainer().getResourceManager().normalizeImageUrl(element);
        }

        newValue = doc.getElementsByTag("body").toString();

        // Same "&amp;" to "&" cleanup as in resolve(String).
        newValue = newValue.replaceAll("amp;", "");

        LOGGER.debug("Will insert html:" + newValue);
        return newValue;
    }
}
