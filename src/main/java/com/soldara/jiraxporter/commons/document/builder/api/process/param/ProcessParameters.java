/*
 * Carries per-run options for template processing: the execution context, the page-break mode,
 * whether attachments are included and the progress tracker. It also holds mutable state that
 * processing code shares through this object. Every factory starts toContinue as true, and
 * stopProcess is the only way to clear it. The break/continue fields record a pending #{break} or
 * #{continue}, the row it came from, and whether a static index must step back by one.
 */
package com.soldara.jiraxporter.commons.document.builder.api.process.param;

import com.soldara.jiraxporter.commons.document.builder.api.format.BulkExportBreakPagesOptions;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;

/**
 * All parameters needed in the process method to alter the output of the process
 */
public class ProcessParameters
{
    private boolean toContinue = true;
    private XporterExecutionContext xporterExecutionContext;
    private BulkExportBreakPagesOptions breakPageType;
    private boolean toIncludeAttachments;
    private ExportProgressInfo exportProgressInfo;

    //Break Continue Implementation
    private boolean isToForContinue = false; // #{continue} to jump to the next value in the row
    private boolean isToBreak = false; // #{break} to leave the row
    private int breakContinueRow = 0; // row where the #{break} and #{continue} functions originated.
    private boolean decrementStaticIndex = false; // flag to signal that the static index should be decremented by one

    /**
     * The progress info is kept by reference, so progress advanced through it is seen by every
     * holder of this object.
     */
    public ProcessParameters(boolean toContinue, XporterExecutionContext xporterExecutionContext, BulkExportBreakPagesOptions breakPageType,
            boolean toIncludeAttachments, ExportProgressInfo exportProgressInfo)
    {
        this.toContinue = toContinue;
        this.xporterExecutionContext = xporterExecutionContext;
        this.breakPageType = breakPageType;
        this.toIncludeAttachments = toIncludeAttachments;
        this.exportProgressInfo = exportProgressInfo;
    }

    public boolean isToContinue()
    {
        return toContinue;
    }

    /**
     * This is one-way: no method sets toContinue back to true, so a stopped run stays stopped for
     * this object.
     */
    public void stopProcess()
    {
        toContinue = false;
    }

    public XporterExecutionContext getXporterExecutionContext()
    {
        return xporterExecutionContext;
    }

    public BulkExportBreakPagesOptions getBreakPageType()
    {
        return breakPageType;
    }

    public ExportProgressInfo getExportProgressInfo()
    {
        return exportProgressInfo;
    }

    /**
     * Page breaks default to Never and attachments are excluded.
     */
    public static ProcessParameters create(XporterExecutionContext xporterExecutionContext, ExportProgressInfo exporterProcessInfo)
    {
        return new ProcessParameters(true, xporterExecutionContext, BulkExportBreakPagesOptions.Never, false, exporterProcessInfo);
    }

    /**
     * Attachments stay excluded, and only the page-break mode is chosen by the caller.
     */
    public static ProcessParameters create(XporterExecutionContext xporterExecutionContext, BulkExportBreakPagesOptions breakPageType,
            ExportProgressInfo exporterProcessInfo)
    {
        return new ProcessParameters(true, xporterExecutionContext, breakPageType, false, exporterProcessInfo);
    }

    /**
     * Page breaks default to Never, while the attachment flag comes from the caller.
     */
    public static ProcessParameters create(XporterExecutionContext xporterExecutionContext, boolean toIncludeAttachments,
            ExportProgressInfo exporterProcessInfo)
    {
        return new ProcessParameters(true, xporterExecutionContext, BulkExportBreakPagesOptions.Never, toIncludeAttachments, exporterProcessInfo);
    }

    public boolean isToIncludeAttachments()
    {
        return toIncludeAttachments;
    }

    public boolean isToForContinue()
    {
        return isToForContinue;
    }

    /**
     * These setters only store the value, so each break/continue flag stays set until a caller
     * clears it.
     */
    public void setIsToForContinue(boolean isToForContinue)
    {
        this.isToForContinue = isToForContinue;
    }

    public boolean isToBreak()
    {
        return isToBreak;
    }

    public void setIsToBreak(boolean isToBreak)
    {
        this.isToBreak = isToBreak;
    }

    public int getBreakContinueRow()
    {
        return breakContinueRow;
    }

    public void setBreakContinueRow(int breakContinueRow)
    {
        this.breakContinueRow = breakContinueRow;
    }

    public boolean isDecrementStaticIndex()
    {
        return decrementStaticIndex;
    }

    public void setDecrementStaticIndex(boolean decrementStaticIndex)
    {
        this.decrementStaticIndex = decrementStaticIndex;
    }
}
