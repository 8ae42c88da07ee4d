/*
 * Unchecked wrapper that keeps the original failure as its cause, so it can cross methods that
 * declare no exceptions.
 */
package com.soldara.jiraxporter.commons.document.builder.api.exceptions;

/**
 * Unchecked failure of the document builder.
 */
public class XporterRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public XporterRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
