package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Class that implements the {html} function used by XPORTER document. This class is responsible to parse the content
 * and convert it to html format instead of plain text. The urls of the images in the content are normalized by the
 * resource manager.
 * 
 * @see FunctionMappingProcessor
 *
 */
public class HtmlMappingProcessor extends FunctionMappingProcessor implements MappingProcessor {

    protected static final Logger LOGGER = Logger.getLogger(HtmlMappingProcessor.class);

    /**
     * @param placeHolder
     * @param mappingManager
     * @param componentContainer
     * @param functionField
     */
    public HtmlMappingProcessor(String placeHolder, MappingManager mappingManager, ComponentContainer componentContainer,
            FunctionField functionField) {
        super(placeHolder, mappingManager, componentContainer, functionField);
    }

    /**
     * @see MappingProcessor#resolve()
     */
    @Override
    public Object resolve() {
        // The resolved value must be a String, or the cast throws.
        String value = (String) super.resolve();
        return this.process(value);
    }

    @Override
    public Object process(String value) {
        if (value != null) {
            String newValue = value;
            // Jsoup wraps the value in a full document, and only the body element is kept below,
            // including its own body tags.
            Document doc = Jsoup.parse(value);

            Elements images = doc.select("img");

            //normalize the image urls
            for (Element element : images) {
                // Image elements are changed in place, so this must run before the document is
                // serialized.
                getComponentContainer().getResourceManager().normalizeImageUrl(element);
            }

            newValue = doc.getElementsByTag("body").toString();
            // Every "amp;" is removed, turning "&amp;" back into "&", and all newlines are dropped
            // from the serialized HTML.
            newValue = newValue.replaceAll("amp;", "").replaceAll("\n", "");

            LOGGER.debug("Will insert html:" + newValue);
            return newValue;
        }
        // A null value is passed through unchanged.
        return value;
    }

}
