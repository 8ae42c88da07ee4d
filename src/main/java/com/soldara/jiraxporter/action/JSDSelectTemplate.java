/*
 * Builds the view data for the export template picker on service desk pages. getContextMap reads
 * the user and the issue from the incoming context. When both are present, it builds a new map
 * holding the templates allowed for the issue, the stored default template, the output format
 * settings, the license state, the base URL and the issue key. Templates come from the permission
 * manager under the service desk scope. They are then kept only if their JSON scopes flag that
 * scope as true. Settings are looked up through StaticAccessor and XporterAdmin on each call
 * rather than held in fields.
 */
package com.soldara.jiraxporter.action;

import com.atlassian.fugue.Option;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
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

public class JSDSelectTemplate implements ContextProvider {

    private static final Logger logger = Logger.getLogger(JSDSelectTemplate.class);

    private DocumentFormatManager documentFormatManager;
    private PermissionManager xporterPermissionManager;

    public JSDSelectTemplate(DocumentFormatManager documentFormatManager, PermissionManager xporterPermissionManager) {
        this.documentFormatManager = documentFormatManager;
        this.xporterPermissionManager = xporterPermissionManager;
    }

    @Override
    public void init(Map<String, String> stringStringMap) throws PluginParseException {
    }

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> context) {

        // Option.option turns a missing context entry into an empty Option. A present entry of
        // another type fails the cast with a ClassCastException.
        Option<ApplicationUser> user = getUser(context);
        Option<Issue> issue = getIssue(context);

        // Without both a user and an issue, the caller's context comes back unchanged, so none of
        // the keys below exist for the template.
        if (user.isEmpty() || issue.isEmpty()) {
            return context;
        }

        // Create Gson object
        Gson gson = new Gson();

        // The result is a fresh map, so entries of the incoming context are not passed on once the
        // user and issue are found.
        Map<String, Object> result = new HashMap<String, Object>();

        result.put("templateFiles", getTemplateFiles(user.get().getName(), issue.get()));
        XporterSetting currentSetting = StaticAccessor.getXporterSettingsAOService().getByKey("DEFAULT_TEMPLATE");
        if (currentSetting != null && currentSetting.getSettingValue() != null) {
            result.put("defaultFile", currentSetting.getSettingValue());
        }
        else {
            // The key is still put with a null value, so the template sees it as present but
            // empty.
            result.put("defaultFile", null);
        }

        // Add Formats configurations
        result.put("outputFormatConfig", gson.toJson(this.documentFormatManager.loadFormatConfig()));
        result.put("selectedOutputFormats", XporterAdmin.getSelectedOutputFormats());
        result.put("defaultOutputFormat", XporterAdmin.getDefaultOutputFormat());

        result.put("licenseValid", isLicenseValid());
        // This asks the permission manager again and does not apply the scope filter from
        // getTemplateFiles. A template allowed by permissions but lacking the service desk flag
        // counts here yet is missing from templateFiles.
        result.put("templatesEmpty", isTemplatesEmpty(user.get().getName(), issue.get()));

        // The stored base URL is passed under this key.
        result.put("jsdContext", ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));
        result.put("issueKey", issue.get().getKey());

        return result;
    }

    /**
     * Returns only templates that are both allowed for the user and issue and flagged for the
     * service desk scope. A null issue is logged and yields an empty list before the permission
     * manager is called.
     */
    public List<XporterTemplate> getTemplateFiles(String username, Issue selectedIssue) {
        if (selectedIssue == null) {
            logger.error("Cannot find the issue key");
            return new ArrayList<XporterTemplate>();
        }
        List<XporterTemplate> allowedTemplates = xporterPermissionManager.getTemplates(username, selectedIssue, TemplateScopes.JIRA_SERVICE_DESK);
        List<XporterTemplate> result = new ArrayList<XporterTemplate>();
        for (XporterTemplate template : allowedTemplates) {
            if (hasRequiredScopes(template.getScopes()))
                result.add(template);
        }
        return result;
    }

    /**
     * A template with no scopes text, or with JSON that Gson reads as null, is accepted. Otherwise
     * the parsed map must hold exactly Boolean.TRUE under the service desk scope id. An absent key
     * or false excludes the template.
     */
    private boolean hasRequiredScopes(String scopes) {
        if (scopes == null){
            return true;
        }

        Map<String, Boolean> currentScopes = new Gson().fromJson(scopes, new TypeToken<HashMap<String,Boolean>>() {}.getType());
        if (currentScopes == null) {
            return true;
        }
        return Boolean.TRUE.equals(currentScopes.get(TemplateScopes.JIRA_SERVICE_DESK.getId()));
    }

    public boolean isLicenseValid() {
        return LicenseManager.getInstance().isLicenseKeyValidOrCommercialExpiredLicense();
    }

    /**
     * True when the permission manager returns null or an empty list for the service desk scope.
     */
    public boolean isTemplatesEmpty(String username, Issue selectedIssue) {
        List<XporterTemplate> templateFiles = xporterPermissionManager.getTemplates(username, selectedIssue, TemplateScopes.JIRA_SERVICE_DESK);
        if (templateFiles == null || templateFiles.size() == 0) {
            return true;
        }
        return false;
    }

    public String getDefaultFile() {
        return XporterAdmin.getDefaultTemplate();
    }

    /**
     * Reads the value stored under "user"; getIssue does the same for "issue".
     */
    private Option<ApplicationUser> getUser(Map<String, Object> context) {
        return Option.option((ApplicationUser) context.get("user"));
    }

    private Option<Issue> getIssue(Map<String, Object> context) {
        return Option.option((Issue) context.get("issue"));
    }
}
