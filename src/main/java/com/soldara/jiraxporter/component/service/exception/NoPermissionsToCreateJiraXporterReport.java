/*
 * Checked exception signalling that a user lacks permission to create a report; each constructor
 * forwards its message and cause unchanged to Exception, and callers must catch or declare it.
 */
package com.soldara.jiraxporter.component.service.exception;

public class NoPermissionsToCreateJiraXporterReport extends Exception {

    private static final long serialVersionUID = -993217980098006182L;

    public NoPermissionsToCreateJiraXporterReport() {
        super();
    }

    public NoPermissionsToCreateJiraXporterReport(String message) {
        super(message);
    }

    public NoPermissionsToCreateJiraXporterReport(Throwable cause) {
        super(cause);
    }

    public NoPermissionsToCreateJiraXporterReport(String message, Throwable cause) {
        super(message, cause);
    }
}
