/*
 * Declares the persistence operations for scheduled report definitions: lookup by numeric ID or by
 * name, listing, full creation and update, toggling the enabled state, deletion, and a check for
 * whether a name is already in use.
 */
package com.soldara.jiraxporter.ao.service;

import com.soldara.jiraxporter.ao.entity.XporterScheduledReport;

import java.util.List;

public interface XporterScheduledReportAOService {

    public XporterScheduledReport getByID(int id);
    public XporterScheduledReport getByName(String name);
    public List<XporterScheduledReport> getAll();

    /**
     * create and update take the same long run of parameters in the same order, so a new report
     * field has to be added to both signatures and to both implementations.
     */
    public XporterScheduledReport create(String name, String description, String cronExpression, Boolean jqlFlag, String jql,
                                  Boolean filterFlag, Integer filterId, Boolean automatedFlag, Integer templateId,
                                  String outFormat, String fileName, Boolean saveLocallyFlag, String saveLocallyPath,
                                  Boolean uploadFlag, Integer fileServerId, Boolean sendEmailFlag, String emailTo, String emailSubject,
                                  String emailCc, String emailBcc, String emailBody, Boolean enabled);

    public void delete(XporterScheduledReport xporterScheduledReport);

    /**
     * The id selects the row to change, and the remaining arguments replace its stored values.
     */
    public XporterScheduledReport update(int id, String name, String description, String cronExpression, Boolean jqlFlag, String jql,
                                  Boolean filterFlag, Integer filterId, Boolean automatedFlag, Integer templateId,
                                  String outFormat, String fileName, Boolean saveLocallyFlag, String saveLocallyPath,
                                  Boolean uploadFlag, Integer fileServerId, Boolean sendEmailFlag, String emailTo, String emailSubject,
                                  String emailCc, String emailBcc, String emailBody, Boolean enabled);

    /**
     * Changes only the enabled state and the last-update audit values of the report with this id.
     */
    public XporterScheduledReport enable(int id, Boolean enabled);

    boolean exists(String name);
}
