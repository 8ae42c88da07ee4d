/*
 * Checked exception with no message or cause, so callers must catch or declare it.
 */
package com.soldara.jiraxporter.commons.document.builder.api.exceptions;

/**
 * Thrown when a link function placeholder cannot be parsed.
 */
public class MalformedLinkFunctionException extends Exception {

    private static final long serialVersionUID = 1L;
}
