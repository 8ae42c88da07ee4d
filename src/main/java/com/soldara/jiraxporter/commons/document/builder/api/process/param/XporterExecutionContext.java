package com.soldara.jiraxporter.commons.document.builder.api.process.param;

/**
 * All contexts where the export or load of the templates can be executed
 */
public enum XporterExecutionContext
{
    /**
     * When exporting through the document post function
     */
    DOCUMENT_POST_FUNCTION,

    /**
     * When exporting through the email post function
     */
    EMAIL_POST_FUNCTION,

    /**
     * When exporting a single issue
     */
    SINGLE_ISSUE,

    /**
     * When exporting multiple issues
     */
    MULTI_ISSUE,

    /**
     * When exporting a scheduled report
     */
    SCHEDULED_REPORT,

    /**
     * When exporting a structure report
     */
    STRUCTURE_REPORT,

    /**
     * When exporting a service desk report
     */
    SERVICE_DESK_REPORT
}
