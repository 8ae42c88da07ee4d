package com.soldara.jiraxporter.commons.document.builder.api.progress;

/**
 * updateProgress returns false to cancel, and ExportProgressInfo.updateProgress then throws
 * XporterInterruptException.
 */
public interface ExportProgressManager
{
    /**
     * Start progress info.
     *
     * @param epi The PEI on which the progress was started.
     */
    void start(ExportProgressInfo epi);

    /**
     * Stop progress info.
     *
     * @param epi The PEI on which the progress was stopped.
     */
    void stop(ExportProgressInfo epi);

    /**
     * Updates the progress of the epi.
     *
     * @param epi The PEI to update.
     * @param progress The progress to set.
     * @param status The status of the process.
     */
    boolean updateProgress(ExportProgressInfo epi, int progress, ExportProgressStatus status);

    /**
     * Updates the status of the epi given.
     *
     * @param epi The PEI to update.
     * @param status The status to set.
     */
    void updateStatus(ExportProgressInfo epi, ExportProgressStatus status);
}
