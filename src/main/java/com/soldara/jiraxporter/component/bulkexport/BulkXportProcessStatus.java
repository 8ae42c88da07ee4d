/*
 * Lifecycle of a bulk export process: CREATED, then INPROGRESS, then DONE.
 */
package com.soldara.jiraxporter.component.bulkexport;

public enum BulkXportProcessStatus {
    CREATED, INPROGRESS, DONE;
}
