/*
 * Chooses the mapping processor for one template placeholder by looking only at the placeholder's
 * text. Fixed prefixes are tested first: JQL count, script and set. After that,
 * XporterBuilderUtils.getFunction is asked whether the placeholder has the "${name(params):
 * field}" form, and a multi-mapping processor is the fallback. Every processor gets the same
 * placeholder, MappingManager and ComponentContainer, and the lookup keeps no state, so one
 * instance can serve any number of calls.
 */
package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.DateFormatMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.DurationFormatMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.EmailAddressMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.EscapeMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.FullNameMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.HtmlMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.JQLCountMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.JavascriptMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.MappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.MultiMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.NumberFormatMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.SetFunctionMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.WikiMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;

import org.apache.log4j.Logger;

public class MappingProcessorLookup {

    private static final Logger LOGGER = Logger.getLogger(MappingProcessorLookup.class);
    
    /**
     * Leaves script placeholders enabled, so a placeholder starting "%{" yields a
     * JavascriptMappingProcessor.
     */
    public MappingProcessor lookup(String placeholder, MappingManager mappingManager, ComponentContainer componentContainer) {
        return lookup(placeholder, mappingManager, componentContainer, false);
    }
    
    /**
     * The order of the tests decides the winner: "${jqlcount" and "${set(" are claimed before the
     * function parser sees them. With ignoreJS true, a "%{" placeholder reaches getFunction, whose
     * patterns need "${", so it ends in a MultiMappingProcessor.
     */
    public MappingProcessor lookup(String placeholder, MappingManager mappingManager, ComponentContainer componentContainer, boolean ignoreJS) {
        // The finally block logs the finish message even when a processor constructor throws, so
        // start and finish lines in the debug log always pair up.
        try {
            LOGGER.debug("Lookup started for: " + placeholder);
            if (placeholder.startsWith("${jqlcount")) {
                // The test is on the prefix only, so any text beginning "${jqlcount" comes here,
                // whatever follows.
                return new JQLCountMappingProcessor(placeholder, mappingManager, componentContainer);
            } else if (!ignoreJS && placeholder.startsWith("%{")) {
                return new JavascriptMappingProcessor(placeholder, mappingManager, componentContainer);
            } else if (placeholder.startsWith("${set(")) {
                return new SetFunctionMappingProcessor(placeholder, mappingManager, componentContainer);
            } else {
                // Non-null only for the prefix form with a known name; for example,
                // "${dateformat(dd/MM/yyyy):Created}" gives the name "dateformat". The suffix form
                // "${Created|wiki=true}" is not detected here and goes to MultiMappingProcessor.
                FunctionField f = XporterBuilderUtils.getFunction(placeholder);
                if (null != f) {
                    return functionLookup(placeholder, mappingManager, componentContainer, f);
                } else {
                    return new MultiMappingProcessor(placeholder, mappingManager, componentContainer);
                }
            }
        } finally {
            LOGGER.debug("Lookup finished for: " + placeholder);
        }
    }
    
    /**
     * Passes the FunctionField on, so the processor can read its field name and parameters. Every
     * name from FunctionField.getFunctions has a branch, so the final null is reached only for a
     * name outside that list.
     */
    private MappingProcessor functionLookup(String placeholder, MappingManager mappingManager, ComponentContainer componentContainer, FunctionField f) {
        if (FunctionField.WIKI_FUNCTION.equals(f.getFunctionName())) { 
            return new WikiMappingProcessor(placeholder, mappingManager, componentContainer, f);
        } else if (FunctionField.HTML_FUNCTION.equals(f.getFunctionName())) {
            return new HtmlMappingProcessor(placeholder, mappingManager, componentContainer, f); 
        } else if (FunctionField.DATEFORMAT_FUNCTION.equals(f.getFunctionName())) {
            return new DateFormatMappingProcessor(placeholder, mappingManager, componentContainer, f); 
        } else if (FunctionField.ESCAPE_FUNCTION.equals(f.getFunctionName())) {
            return new EscapeMappingProcessor(placeholder, mappingManager, componentContainer, f); 
        } else if (FunctionField.FULLNAME_FUNCTION.equals(f.getFunctionName())) {
            return new FullNameMappingProcessor(placeholder, mappingManager, componentContainer, f); 
        } else if (FunctionField.EMAILADDRESS_FUNCTION.equals(f.getFunctionName())) {
            return new EmailAddressMappingProcessor(placeholder, mappingManager, componentContainer, f); 
        } else if (FunctionField.NUMBERFORMAT_FUNCTION.equals(f.getFunctionName())) {
            return new NumberFormatMappingProcessor(placeholder, mappingManager, componentContainer, f);
        } else if (FunctionField.DURATION_FUNCTION.equals(f.getFunctionName())) {
            return new DurationFormatMappingProcessor(placeholder, mappingManager, componentContainer, f);
        } else {
            return null;
        }
    }

}
