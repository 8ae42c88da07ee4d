/*
 * Resolves one placeholder against the mapping manager and, for subclasses, expands placeholders
 * nested inside a larger string. resolve runs the stored placeholder through
 * XporterBuilderUtils.replaceIterations and getFieldName, then reads that key from the
 * MappingManager, whose getValue checks shared variables before the issue map. preResolve finds
 * every placeholder in a string with one regex, asks MappingProcessorLookup for a processor per
 * match, and splices each resolved value back into the text. process returns its input unchanged
 * so subclasses can override it as a post-processing step.
 */
package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * @see MappingProcessor
 *
 */
public class BasicMappingProcessor implements MappingProcessor {

    protected static final Logger LOGGER = Logger.getLogger(BasicMappingProcessor.class);

    private String placeHolder;

    /**
     * May be null, in which case resolve returns an empty string without any lookup.
     */
    private MappingManager mappingManager;

    /**
     * Handed unchanged to every nested processor that preResolve creates.
     */
    private ComponentContainer componentContainer;

    /**
     * @param placeHolder
     * @param mappingManager
     * @param componentContainer
     */
    public BasicMappingProcessor(String placeHolder, MappingManager mappingManager,
            ComponentContainer componentContainer) {
        super();
        this.placeHolder = placeHolder;
        this.mappingManager = mappingManager;
        this.componentContainer = componentContainer;
    }

    /**
     * @see MappingProcessor#resolve()
     */
    @Override
    public Object resolve() {
        // The local copy shadows the field, so the iteration rewrite below never alters the stored
        // placeholder.
        String placeHolder = getPlaceHolder();
        if (mappingManager != null) {
            placeHolder = XporterBuilderUtils.replaceIterations(placeHolder, mappingManager);
            // The shown MappingManager.getValue returns an empty string, not null, when neither
            // the shared variables nor the issue map hold the key, so a missing field yields "".
            if (mappingManager.getValue(XporterBuilderUtils.getFieldName(placeHolder)) != null) {
                return mappingManager.getValue(XporterBuilderUtils.getFieldName(placeHolder));
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * @see MappingProcessor#process(String)
     */
    @Override
    public Object process(String value) {
        // Identity by default; HtmlMappingProcessor overrides it to rewrite HTML content.
        return value;
    }

    /**
     * @return the mappingManager
     */
    public MappingManager getMappingManager() {
        return mappingManager;
    }

    /**
     * @return the componentContainer
     */
    public ComponentContainer getComponentContainer() {
        return componentContainer;
    }

    /**
     * @return the placeHolder
     */
    public String getPlaceHolder() {
        return placeHolder;
    }

    /**
     * Launches a new look up if the content received has other place holders.
     *
     * @param content
     * @return Object
     */
    protected Object preResolve(String content) {
        Object result = null;
        // copying the received content in case if will need to
        // just replace of one of the place holders
        String copyOfcontent = content;
        // using the regex to find any internal mapping references
        Matcher fieldsMatcher = Pattern.compile("((\\$\\{set\\(([a-zA-Z]|[0-9])+,(\\%\\{|\\$\\{)?.+?(\\)\\}\\)\\}|\\)\\}))|(\\%\\{(.*)\\})|(\\$\\{[a-zA-z0-9]*:\\s*[a-zA-z0-9\\s.-_:;]*\\})|(\\$\\{\\s*\\w+\\s*(\\(.*\\))?\\s*:.*\\})|(\\$\\{(.*?)\\})|\\%\\{([^\\$\\{\\}]*(\\$)*(\\{([^\\{\\}]+)\\})*[^\\$\\{\\}]*)+\\})|\\#\\{break\\}|\\#\\{continue\\}")
                .matcher(content);

        // Matches are counted first because a single match covering the whole content is handled
        // differently from embedded or multiple matches.
        int count = 0;
        while (fieldsMatcher.find()) {
            count++;
        }

        if (count > 0) {
            MappingProcessorLookup mappingProcessorLookup = new MappingProcessorLookup();

            if (count == 1) {
                // A fresh matcher is needed because the counting loop has already consumed the
                // first one.
                fieldsMatcher = Pattern.compile("((\\$\\{set\\(([a-zA-Z]|[0-9])+,(\\%\\{|\\$\\{)?.+?(\\)\\}\\)\\}|\\)\\}))|(\\%\\{(.*)\\})|(\\$\\{[a-zA-z0-9]*:\\s*[a-zA-z0-9\\s.-_:;]*\\})|(\\$\\{\\s*\\w+\\s*(\\(.*\\))?\\s*:.*\\})|(\\$\\{(.*?)\\})|\\%\\{([^\\$\\{\\}]*(\\$)*(\\{([^\\{\\}]+)\\})*[^\\$\\{\\}]*)+\\})|\\#\\{break\\}|\\#\\{continue\\}")
                        .matcher(content);
                //iterates over the place holders found
                fieldsMatcher.find();

                String placeholderToProcess = fieldsMatcher.group();

                // When the placeholder is the entire content, the resolved object is returned as
                // is, so a non-string value keeps its type; otherwise it is turned into text with
                // toString and spliced in.
                if (placeholderToProcess.equals(content)) {
                    result = mappingProcessorLookup.lookup(placeholderToProcess, getMappingManager(),
                            getComponentContainer()).resolve();
                }
                else {
                    // Pattern.quote makes the placeholder match literally, and
                    // Matcher.quoteReplacement stops a $ or backslash in the resolved value from
                    // being read as a group reference.
                    result = copyOfcontent.replaceFirst(Pattern.quote(placeholderToProcess),
                            Matcher.quoteReplacement(mappingProcessorLookup.lookup(fieldsMatcher.group(),
                                    getMappingManager(), getComponentContainer()).resolve().toString()));

                }
            } else {
                // Matching runs over the original content while replacements go into
                // copyOfcontent; each replaceFirst hits the leftmost remaining occurrence, so for
                // "${a} and ${a}" the two matches replace the first ${a}, then the second.
                fieldsMatcher = Pattern.compile("((\\$\\{set\\(([a-zA-Z]|[0-9])+,(\\%\\{|\\$\\{)?.+?(\\)\\}\\)\\}|\\)\\}))|(\\%\\{(.*)\\})|(\\$\\{[a-zA-z0-9]*:\\s*[a-zA-z0-9\\s.-_:;]*\\})|(\\$\\{\\s*\\w+\\s*(\\(.*\\))?\\s*:.*\\})|(\\$\\{(.*?)\\})|\\%\\{([^\\$\\{\\}]*(\\$)*(\\{([^\\{\\}]+)\\})*[^\\$\\{\\}]*)+\\})|\\#\\{break\\}|\\#\\{continue\\}")
                        .matcher(content);
                //iterates over the place holders found
                while (fieldsMatcher.find()) {
                    //replaces the place holder with the value resolved by the mapping processor
                    copyOfcontent = copyOfcontent.replaceFirst(Pattern.quote(fieldsMatcher.group()),
                            Matcher.quoteReplacement(mappingProcessorLookup.lookup(fieldsMatcher.group(),
                                    getMappingManager(), getComponentContainer()).resolve().toString()));
                }
                result = copyOfcontent;
            }
            return result;
        } else {
            // No placeholder found, so the content is returned unchanged.
            return content;
        }
    }

}
