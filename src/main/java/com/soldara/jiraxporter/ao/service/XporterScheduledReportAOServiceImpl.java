/*
 * Stores scheduled report definitions through Active Objects and stamps audit columns from the
 * current remote user. create builds a map of column names and inserts one row. update and enable
 * load a row by ID, apply setters, save and call flushAll. getUser supplies the username for the
 * creator, last-updater and run-as columns, so create and update need an active remote user
 * session. getUser returns null when there is none, and its result is dereferenced. Listing
 * returns reports sorted by name, ignoring case.
 */
package com.soldara.jiraxporter.ao.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.soldara.jiraxporter.ao.entity.XporterScheduledReport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

public class XporterScheduledReportAOServiceImpl implements XporterScheduledReportAOService {

    /**
     * Source of all reads and writes of XporterScheduledReport rows.
     */
    private final ActiveObjects ao;
    /**
     * The SAL user manager, read only through getUser to find who is making the call.
     */
    private final UserManager userManager;

    public XporterScheduledReportAOServiceImpl(ActiveObjects ao, UserManager userManager) {
        this.ao = Preconditions.checkNotNull(ao);
        this.userManager = Preconditions.checkNotNull(userManager);
    }

    @Override
    public List<XporterScheduledReport> getAll() {

        // The query already orders by NAME. The in-memory sort below then reorders ignoring case,
        // so "beta" and "Alpha" come out as Alpha, then beta. The sort is stable, so names that
        // are equal ignoring case keep the order the query returned.
        ArrayList<XporterScheduledReport> scheduledReports =
                Lists.newArrayList(ao.find(XporterScheduledReport.class, Query.select().order("NAME ASC")));
        Collections.sort(scheduledReports, new CustomComparator());
        return  scheduledReports;
    }

    @Override
    public XporterScheduledReport create(String name, String description, String cronExpression, Boolean jqlFlag, String jql,
                                  Boolean filterFlag, Integer filterId, Boolean automatedFlag, Integer templateId,
                                  String outFormat, String fileName, Boolean saveLocallyFlag, String saveLocallyPath,
                                  Boolean uploadFlag, Integer fileServerId, Boolean sendEmailFlag, String emailTo, String emailSubject,
                                  String emailCc, String emailBcc, String emailBody, Boolean enabled) {

        // Keys are the entity's column names, and ao.create inserts a single row holding these
        // values.
        final Map<String, Object> map = new HashMap<>();
        map.put("NAME", name);
        // A null description or JQL is stored as an empty string. Other nullable arguments are
        // stored exactly as passed.
        map.put("DESCRIPTION", null != description ? description : "");
        map.put("CRON_EXPRESSION", cronExpression);
        map.put("JQL_FLAG", jqlFlag);
        map.put("JQL", null != jql ? jql : "");
        map.put("FILTER_FLAG", filterFlag);
        map.put("FILTER_ID", filterId);
        map.put("AUTOMATED_FLAG", automatedFlag);
        map.put("TEMPLATE_ID", templateId);
        map.put("OUTPUT_FORMAT", outFormat);
        map.put("FILE_NAME", fileName);
        map.put("SAVE_LOCALLY_FLAG", saveLocallyFlag);
        map.put("SAVE_LOCALLY_PATH", saveLocallyPath);
        map.put("UPLOAD_FLAG", uploadFlag);
        map.put("FILE_SERVER_ID", fileServerId);
        map.put("SEND_EMAIL_FLAG", sendEmailFlag);
        map.put("EMAIL_TO", emailTo);
        map.put("EMAIL_SUBJECT", emailSubject);
        map.put("EMAIL_CC", emailCc);
        map.put("EMAIL_BCC", emailBcc);
        map.put("EMAIL_BODY", emailBody);
        map.put("ENABLED", enabled);
        // The creation date and the last-update date come from two separate clock reads, so they
        // can differ by a few milliseconds.
        map.put("CREATION_DATE", Calendar.getInstance().getTime());
        map.put("CREATION_DATE_BY", getUser().getUsername());
        map.put("LAST_UPDATE_DATE", Calendar.getInstance().getTime());
        map.put("LAST_UPDATE_DATE_BY", getUser().getUsername());
        // The run-as name comes from looking up the remote user's username in Jira's own user
        // manager and taking that user's name. This is a separate lookup from the SAL user manager
        // field.
        map.put("RUN_AS", ComponentAccessor.getUserManager().getUser(getUser().getUsername()).getName());

        // The row is saved and then flushAll is called, as in every write method of this class.
        final XporterScheduledReport xporterScheduledReport = ao.create(XporterScheduledReport.class, map);
        xporterScheduledReport.save();
        ao.flushAll();

        return xporterScheduledReport;
    }

    @Override
    public void delete(XporterScheduledReport xporterScheduledReport) {
        ao.delete(xporterScheduledReport);
    }

    @Override
    public XporterScheduledReport update(int id, String name, String description, String cronExpression, Boolean jqlFlag, String jql,
                                  Boolean filterFlag, Integer filterId, Boolean automatedFlag, Integer templateId,
                                  String outFormat, String fileName, Boolean saveLocallyFlag, String saveLocallyPath,
                                  Boolean uploadFlag, Integer fileServerId, Boolean sendEmailFlag, String emailTo, String emailSubject,
                                  String emailCc, String emailBcc, String emailBody, Boolean enabled) {

        // ao.get yields null for an unknown id. That null is returned unchanged, so callers must
        // check for it.
        XporterScheduledReport xporterScheduledReport = ao.get(XporterScheduledReport.class, id);
        if (xporterScheduledReport == null) return xporterScheduledReport;

        // Every field is overwritten, nulls included, with only description and JQL turned into
        // empty strings. The creation date and the creator are left as they were.
        xporterScheduledReport.setName(name);
        xporterScheduledReport.setDescription(null != description ? description : "");
        xporterScheduledReport.setCronExpression(cronExpression);
        xporterScheduledReport.setJqlFlag(jqlFlag);
        xporterScheduledReport.setJql(null != jql ? jql : "");
        xporterScheduledReport.setFilterFlag(filterFlag);
        xporterScheduledReport.setFilterId(filterId);
        xporterScheduledReport.setAutomatedFlag(automatedFlag);
        xporterScheduledReport.setTemplateId(templateId);
        xporterScheduledReport.setOutputFormat(outFormat);
        xporterScheduledReport.setFileName(fileName);
        xporterScheduledReport.setSaveLocallyFlag(saveLocallyFlag);
        xporterScheduledReport.setSaveLocallyPath(saveLocallyPath);
        xporterScheduledReport.setUploadFlag(uploadFlag);
        xporterScheduledReport.setFileServerId(fileServerId);
        xporterScheduledReport.setSendEmailFlag(sendEmailFlag);
        xporterScheduledReport.setEmailTo(emailTo);
        xporterScheduledReport.setEmailSubject(emailSubject);
        xporterScheduledReport.setEmailCc(emailCc);
        xporterScheduledReport.setEmailBcc(emailBcc);
        xporterScheduledReport.setEmailBody(emailBody);
        xporterScheduledReport.setEnabled(enabled);
        // Only the last-update date and updater change on each update. The run-as value below is
        // reassigned to the user making the update.
        xporterScheduledReport.setLastUpdateDate(Calendar.getInstance().getTime());
        xporterScheduledReport.setLastUpdateDateBy(getUser().getUsername());
        xporterScheduledReport.setRunAs(ComponentAccessor.getUserManager().getUser(getUser().getUsername()).getName());
        xporterScheduledReport.save();
        ao.flushAll();

        return xporterScheduledReport;
    }

    @Override
    public XporterScheduledReport enable(int id, Boolean enabled) {

        // Unknown ids yield null, just as in update. Unlike update, this method leaves the run-as
        // value untouched.
        XporterScheduledReport xporterScheduledReport = ao.get(XporterScheduledReport.class, id);
        if (xporterScheduledReport == null) return xporterScheduledReport;

        xporterScheduledReport.setEnabled(enabled);
        xporterScheduledReport.setLastUpdateDate(Calendar.getInstance().getTime());
        xporterScheduledReport.setLastUpdateDateBy(getUser().getUsername());
        xporterScheduledReport.save();
        ao.flushAll();

        return xporterScheduledReport;
    }

    @Override
    public XporterScheduledReport getByID(int id) {
        return ao.get(XporterScheduledReport.class, id);
    }

    @Override
    public XporterScheduledReport getByName(String name) {
        // Names are not kept unique here, so when several rows share a name the first row returned
        // by the query is used.
        final XporterScheduledReport[] scheduledReports = ao.find(XporterScheduledReport.class, Query.select().where("NAME = ?", name));
        if (scheduledReports != null && scheduledReports.length > 0) {
            return scheduledReports[0];
        }
        return null;
    }

    @Override
    public boolean exists(String name) {
        // Runs the same query as getByName and reports whether it matched at least one row.
        final XporterScheduledReport[] scheduledReports = ao.find(XporterScheduledReport.class, Query.select().where("NAME = ?", name));
        if (scheduledReports != null && scheduledReports.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Orders reports by the lowercase form of their names, which is what makes getAll's final
     * order case-insensitive.
     */
    public class CustomComparator implements Comparator<XporterScheduledReport> {
        @Override
        public int compare(XporterScheduledReport o1, XporterScheduledReport o2) {
            return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
        }
    }

    /**
     * Returns the SAL profile of the user making the current request, or null when no user is
     * logged in.
     */
    public UserProfile getUser() {
        if (null != (userManager.getRemoteUser())) {
            return userManager.getRemoteUser();
        }
        return null;
    }
}
