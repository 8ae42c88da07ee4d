/*
 * Checked exception for a bulk export task that cannot be found; its four constructors pass an
 * optional message and cause straight to Exception, so callers must catch or declare it.
 */
package com.soldara.jiraxporter.component.service.exception;

public class BulkExportTaskNotFound extends Exception {
    private static final long serialVersionUID = -993217980098006182L;

    public BulkExportTaskNotFound() {
        super();
    }

    public BulkExportTaskNotFound(String message) {
        super(message);
    }

    public BulkExportTaskNotFound(Throwable cause) {
        super(cause);
    }

    public BulkExportTaskNotFound(String message, Throwable cause) {
        super(message, cause);
    }
}
