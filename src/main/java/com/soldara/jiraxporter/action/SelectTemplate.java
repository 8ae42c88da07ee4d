/*
 * Supplies the view data for the single-issue export template picker. Jira calls getContextMap
 * with the current user and a helper whose context parameters carry the issue. It fills a new map
 * with the templates allowed for the SINGLE_EXPORT scope, the stored default template, the output
 * format settings, the license state and whether any template is available. Unlike the service
 * desk provider, a missing user or issue does not stop the map from being built. An anonymous user
 * is passed on as a null username, and a missing issue yields an empty template list.
 */
package com.soldara.jiraxporter.action;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.google.gson.Gson;
import com.soldara.jiraxporter.ao.entity.XporterSetting;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.commons.document.builder.api.format.DocumentFormatManager;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.manager.PermissionManager;
import com.soldara.jiraxporter.utils.LicenseManager;
import com.soldara.jiraxporter.utils.TemplateScopes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SelectTemplate extends AbstractJiraContextProvider {
    private static final Logger logger = Logger.getLogger(SelectTemplate.class);

    private DocumentFormatManager documentFormatManager;
    private PermissionManager xporterPermissionManager;

    public SelectTemplate(DocumentFormatManager documentFormatManager, PermissionManager xporterPermissionManager) {
        this.documentFormatManager = documentFormatManager;
        this.xporterPermissionManager = xporterPermissionManager;
    }

    public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
        // Create Gson object
        Gson gson = new Gson();

        Map<String, Object> result = new HashMap<String, Object>();
        // A null user gives a null username, which is handed to the permission manager as is.
        String username = user != null ? user.getName() : null;

        // The issue comes from the helper's context parameters. It is null when the page has no
        // "issue" entry, and getTemplateFiles then returns an empty list.
        result.put("templateFiles", getTemplateFiles(username, (Issue) jiraHelper.getContextParams().get("issue")));
        XporterSetting currentSetting = StaticAccessor.getXporterSettingsAOService().getByKey("DEFAULT_TEMPLATE");
        if (currentSetting != null && currentSetting.getSettingValue() != null) {
            result.put("defaultFile", currentSetting.getSettingValue());
        }
        else {
            // The key is put with a null value so the template always finds it.
            result.put("defaultFile", null);
        }

        // Add Formats configurations
        result.put("outputFormatConfig", gson.toJson(this.documentFormatManager.loadFormatConfig()));
        result.put("selectedOutputFormats", XporterAdmin.getSelectedOutputFormats());
        result.put("defaultOutputFormat", XporterAdmin.getDefaultOutputFormat());

        result.put("licenseValid", isLicenseValid());
        result.put("templatesEmpty", isTemplatesEmpty(username, (Issue) jiraHelper.getContextParams().get("issue")));

        return result;
    }

    /**
     * Copies every template the permission manager allows for SINGLE_EXPORT into a new list, with
     * no scope filtering. A null issue is logged and gives an empty list.
     */
    public List<XporterTemplate> getTemplateFiles(String username, Issue selectedIssue) {
        if (selectedIssue == null) {
            logger.error("Cannot find the issue key");
            return new ArrayList<XporterTemplate>();
        }
        List<XporterTemplate> allowedTemplates = xporterPermissionManager.getTemplates(username, selectedIssue, TemplateScopes.SINGLE_EXPORT);
        List<XporterTemplate> result = new ArrayList<XporterTemplate>();
        for (XporterTemplate template : allowedTemplates) {
            result.add(template);
        }
        return result;
    }

    public boolean isLicenseValid() {
        return LicenseManager.getInstance().isLicenseKeyValidOrCommercialExpiredLicense();
    }

    /**
     * True when the permission manager returns null or an empty list for the single export scope.
     */
    public boolean isTemplatesEmpty(String username, Issue selectedIssue) {
        List<XporterTemplate> templateFiles = xporterPermissionManager.getTemplates(username, selectedIssue, TemplateScopes.SINGLE_EXPORT);
        if (templateFiles == null || templateFiles.isEmpty()) {
            return true;
        }
        return false;
    }

    public String getDefaultFile() {
        return XporterAdmin.getDefaultTemplate();
    }
}
