/*
 * Holds two integer progress marks for the load phase: 5 and 90.
 */
package com.soldara.jiraxporter.commons.document.builder.api.progress;

public final class ExportProgressConstants
{
    private ExportProgressConstants()
    {
    }

    public static final int LOAD_INIT_VALUE = 5;
    public static final int LOAD_FINAL_VALUE = 90;
}
