package com.soldara.jiraxporter.commons.document.builder.api;

import java.util.Map;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;

/**
 * A document builder fills one template with the mapped issue data and returns the document
 * saved in the requested output format.
 */
public interface DocumentBuilder {

    /**
     * Builds the document.
     *
     * @param processParameters parameters that alter the output of the process
     * @return the bytes of the saved document
     */
    public byte[] convert(ProcessParameters processParameters) throws Exception;

    /**
     * @return the template's document properties
     */
    public Map<String, Object> getProperties();

    /**
     * @return the services the builder works with
     */
    public ComponentContainer getComponentContainer();
}
