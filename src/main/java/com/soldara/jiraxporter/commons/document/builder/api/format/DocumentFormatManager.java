/*
 * Interface for the format services that a builder gets from its component container: the outputs
 * each template format allows, the save code used when saving, and the HTTP content type of the
 * result.
 */
package com.soldara.jiraxporter.commons.document.builder.api.format;

import java.util.List;
import java.util.Map;

import com.soldara.jiraxporter.commons.document.builder.api.exceptions.UnknownFormatException;

/**
 * Knows which output formats each template format allows, their save-format codes and their HTTP
 * content types.
 */
public interface DocumentFormatManager {

    /**
     * @return the output formats allowed for each input format name
     */
    public Map<String, List<XporterOutputFormat>> loadFormatConfig();

    /**
     * The output formats as enum constants, where getOutputFormatsValues gives only their names.
     */
    public OutputFormatType[] getOutputFormats();

    /**
     * @return the names of all output formats
     */
    public List<String> getOutputFormatsValues();

    /**
     * @return the save-format code for a template extension and a target format
     */
    public int getSaveFormat(String fromExtension, String toExtension) throws UnknownFormatException;

    /**
     * The content type depends on both the target format and the template extension.
     */
    public String getContentType(String formatType, String templateExtension);
}
