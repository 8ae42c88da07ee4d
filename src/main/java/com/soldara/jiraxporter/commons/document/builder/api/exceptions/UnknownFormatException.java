/*
 * Checked exception that carries only the caller's message and no cause; getSaveFormat declares
 * it.
 */
package com.soldara.jiraxporter.commons.document.builder.api.exceptions;

/**
 * Thrown when a template and output format pair has no save format.
 */
public class UnknownFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnknownFormatException(String message) {
        super(message);
    }
}
