/*
 * Tracks export progress as integers and advances it in equal steps, reporting each step to an
 * ExportProgressManager that may cancel the export. setDivider splits the gap from currentProgress
 * to maxProgress, so both must be set before it is called. updateProgress then adds one step per
 * call, and clone(int) gives a sub-task one step's range.
 */
package com.soldara.jiraxporter.commons.document.builder.api.progress;

import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;

public class ExportProgressInfo implements Cloneable
{
    private String processId;
    private int maxProgress;
    private int currentProgress;

    private int divider;
    private int quotient;
    private int remainder;
    private boolean remainderFlag;

    public ExportProgressInfo(String processId)
    {
        this.processId = processId;
    }

    public String getProcessId()
    {
        return processId;
    }

    public void setProcessId(String processId)
    {
        this.processId = processId;
    }

    public int getMaxProgress()
    {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress)
    {
        this.maxProgress = maxProgress;
    }

    public int getCurrentProgress()
    {
        return currentProgress;
    }

    public void setCurrentProgress(int currentProgress)
    {
        this.currentProgress = currentProgress;
    }

    public int getDivider()
    {
        return this.divider;
    }

    public void setDivider(int divider)
    {
        // For example, max 90, current 5 and divider 4 give dividend 85, quotient 21 and remainder
        // 1. A divider of 0 or less is copied into both, which makes updateProgress a no-op.
        int dividend = this.maxProgress - this.currentProgress;
        this.divider = divider;
        if (divider > 0)
        {
            this.quotient = dividend / divider;
            this.remainder = dividend % divider;
        }
        else
        {
            this.quotient = divider;
            this.remainder = divider;
        }
        this.remainderFlag = remainder > 0;
    }

    public int getQuotient()
    {
        return quotient;
    }

    public int getRemainder()
    {
        return remainder;
    }

    public void updateProgress(ExportProgressManager epm) throws XporterInterruptException
    {
        if (quotient > 0 || remainder > 0)
        {
            // The remainder is paid out as +1 on every other call, starting with the first: with
            // quotient 21 and remainder 1, the first call adds 22 and later calls add 21.
            if (remainder > 0)
            {
                if (remainderFlag)
                {
                    remainder--;
                    currentProgress++;
                    remainderFlag = false;
                }
                else
                {
                    remainderFlag = true;
                }
            }
            currentProgress += quotient;
            // A false return from the manager means the export was canceled, and the exception
            // aborts it.
            if (!epm.updateProgress(this, currentProgress, ExportProgressStatus.PROCESSING))
            {
                throw new XporterInterruptException("Export canceled");
            }
        }
    }

    public ExportProgressInfo clone(int divider)
    {
        try
        {
            ExportProgressInfo newEpi = (ExportProgressInfo) clone();
            // The child's range ends one quotient past the parent's current progress, so the child
            // subdivides exactly the next parent step.
            newEpi.maxProgress = currentProgress + quotient;
            newEpi.setDivider(divider);
            return newEpi;
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException("Failed cloning ExportProgressInfo. Are you extending this class implementing Clonable?", e);
        }
    }
}
