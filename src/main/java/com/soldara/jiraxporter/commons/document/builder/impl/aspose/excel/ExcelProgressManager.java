package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel;

import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressManager;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressStatus;

/**
 * Spreads progress from currentProgress to maxProgress over a fixed number of updateProgress
 * calls, reporting after each call.
 */
public class ExcelProgressManager {

    /**
     * It's a representation to how maximum a progress can be
     */
    private int maxProgress;

    /**
     * It's a representation to get current progress
     */
    private int currentProgress;

    /**
     * It's the number of iterations to be take to reach <b>maxProgress</b> from <b>currentProgress</b>
     */
    private int iterations;

    /**
     * This is an object send updates to any interest on the progress
     */
    private ExportProgressManager exportProgressManager;

    /**
     * It's the progress parameters to reload the data
     */
    private ProcessParameters processParameteres;

    // CALCULATED FIELDS:

    /**
     * This represents how much the <b>currentProgress</b> grows for each iteration to reach <b>maxProgress</b>
     * value doing an integer division
     */
    private int iterationProgressValue;

    /**
     * This represents the remainder of dividing the distance between <b>currentProgress</b> and
     * <b>maxProgress</b> by the number of iterations
     */
    private int iterationProgressDiff;

    /**
     * Alternates whether the remainder is added on the current iteration
     */
    private boolean iterationDiffFlag;

    /**
     * This service holds all information on how to update the progress card.
     * 
     * @param maxProgress It's a representation to how maximum a progress can be.
     * @param currentProgress It's a representation to get current progress.
     * @param iterations It's the number of iterations to be take to reach <b>maxProgress</b> from
     *            <b>currentProgress</b>.
     * @param exportProgressManager This is an object send updates to any interest on the progress.
     * @param processParameteres It's the progress parameters to reload the data.
     */
    public ExcelProgressManager(int maxProgress, int currentProgress, int iterations, ExportProgressManager exportProgressManager, ProcessParameters processParameteres) {
        super();
        this.maxProgress = maxProgress;
        this.currentProgress = currentProgress;
        this.iterations = iterations;
        this.exportProgressManager = exportProgressManager;
        this.processParameteres = processParameteres;
        // Example: max 10, current 0, 4 iterations gives a step of 2 and a remainder of 2. With
        // zero or negative iterations both values are at most zero, so updateProgress never
        // reports.
        if (iterations > 0) {
            this.iterationProgressValue = (this.maxProgress - this.currentProgress) / this.iterations;
            this.iterationProgressDiff = (this.maxProgress - this.currentProgress) % iterations;
        } else {
            this.iterationProgressValue = iterations;
            this.iterationProgressDiff = iterations;
        }
        // Starting true makes the first call take one remainder point.
        this.iterationDiffFlag = iterationProgressDiff > 0 ? true : false;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
    }

    public int getIterations() {
        return iterations;
    }

    /**
     * Only this setter recomputes the step and remainder. Changing max or current afterwards
     * leaves them as they were.
     */
    public void setIterations(int iterations) {
        this.iterations = iterations;
        if (iterations > 0) {
            this.iterationProgressValue = (this.maxProgress - this.currentProgress) / iterations;
            this.iterationProgressDiff = (this.maxProgress - this.currentProgress) % iterations;
        } else {
            this.iterationProgressValue = iterations;
            this.iterationProgressDiff = iterations;
        }
        this.iterationDiffFlag = iterationProgressDiff > 0 ? true : false;
    }

    public int getIterationProgressValue() {
        return iterationProgressValue;
    }

    public void setIterationProgressValue(int iterationProgressValue) {
        this.iterationProgressValue = iterationProgressValue;
    }

    public int getIterationProgressDiff() {
        return iterationProgressDiff;
    }

    public void setIterationProgressDiff(int iterationProgressDiff) {
        this.iterationProgressDiff = iterationProgressDiff;
    }

    /**
     * It advances the progress by one iteration and sends the update to the Export card progress.
     * 
     * @throws XporterInterruptException when the progress update is refused and the export is
     *             canceled.
     */
    public void updateProgress() throws XporterInterruptException {
        // The remainder is added one point on every other call. In the 10/0/4 example progress
        // reports 3, 5, 8 and 10.
        if (this.iterationProgressValue > 0 || this.iterationProgressDiff > 0) {
            if (this.iterationProgressDiff > 0) {
                if (this.iterationDiffFlag) {
                    this.iterationProgressDiff--;
                    this.currentProgress += 1;
                    this.iterationDiffFlag = false;
                } else {
                    this.iterationDiffFlag = true;
                }
            }
            this.currentProgress += iterationProgressValue;
            // A refused update stops the process and throws, after currentProgress has already
            // advanced.
            if (!exportProgressManager.updateProgress(processParameteres.getExportProgressInfo(), this.currentProgress, ExportProgressStatus.PROCESSING)) {
                this.processParameteres.stopProcess();
                throw new XporterInterruptException("Export canceled");
            }
        }
    }
}
