/*
 * Immutable value holding the three texts shown for a format. OutputFormatType builds these from
 * its constants, but the constructor accepts any name, extension and description.
 */
package com.soldara.jiraxporter.commons.document.builder.api.format;

/**
 * An output format offered for a template: name, file extension and description.
 */
public class XporterOutputFormat {

    private final String name;
    private final String fileExtension;
    private final String description;

    public XporterOutputFormat(String name, String fileExtension, String description) {
        this.name = name;
        this.fileExtension = fileExtension;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public String getDescription() {
        return description;
    }
}
