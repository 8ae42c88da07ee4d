/*
 * Lists the export lifecycle states, each paired with the lowercase text that getStatus returns.
 */
package com.soldara.jiraxporter.commons.document.builder.api.progress;

public enum ExportProgressStatus
{
    STARTED("started"),
    PROCESSING("processing"),
    FINISHED("finished"),
    CANCELED("canceled"),
    ABORTED("aborted");

    private String status;

    ExportProgressStatus(String status)
    {
        this.status = status;
    }

    public String getStatus()
    {
        return this.status;
    }
}
