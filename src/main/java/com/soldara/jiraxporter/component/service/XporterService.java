/*
 * Declares the two ways to produce a report: an interactive export from document parameters and
 * process settings, and a bulk export that also takes the acting user and a process id. Both
 * return the content type together with the report bytes, or throw
 * UnableToCreateJiraXporterReport; only the bulk export may also stop with
 * XporterInterruptException.
 */
package com.soldara.jiraxporter.component.service;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.component.service.dto.XporterServiceResponse;
import com.soldara.jiraxporter.component.service.exception.UnableToCreateJiraXporterReport;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;

public interface XporterService {

    XporterServiceResponse generateReport(XporterDocGenParameters xporterDocGenParameters,
        ProcessParameters processParam) throws UnableToCreateJiraXporterReport;

    XporterServiceResponse generateBulkExportReport(ApplicationUser user, String processId,
        XporterDocGenParameters xporterDocGenParameters, ProcessParameters processParameters)
        throws UnableToCreateJiraXporterReport, XporterInterruptException;
}
