/*
 * Checked exception signalling that report creation failed; its constructors forward message and
 * cause unchanged to Exception, so the original cause stays reachable through getCause.
 */
package com.soldara.jiraxporter.component.service.exception;

public class UnableToCreateJiraXporterReport extends Exception {

    private static final long serialVersionUID = -993217980098006182L;

    public UnableToCreateJiraXporterReport() {
        super();
    }

    public UnableToCreateJiraXporterReport(String message) {
        super(message);
    }

    public UnableToCreateJiraXporterReport(Throwable cause) {
        super(cause);
    }

    public UnableToCreateJiraXporterReport(String message, Throwable cause) {
        super(message, cause);
    }
}
