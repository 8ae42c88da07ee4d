/*
 * Checked exception, with or without a message, that methods declaring it pass up until the caller
 * ends the export.
 */
package com.soldara.jiraxporter.commons.document.builder.api.exceptions;

/**
 * Thrown when an export is cancelled while the document is being built.
 */
public class XporterInterruptException extends Exception {

    private static final long serialVersionUID = 1L;

    public XporterInterruptException() {
    }

    public XporterInterruptException(String message) {
        super(message);
    }
}
