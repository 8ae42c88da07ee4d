/*
 * Decides whether the service desk export option appears for an issue, and lists the templates to
 * offer there. shouldDisplay checks, in order: JSD support through XporterUtils, the license, the
 * ENABLE_XPORTER_FOR_JSD setting, a non-null user and issue, the user being a customer of that
 * issue, and at least one template in the JIRA_SERVICE_DESK scope. getTemplateFiles repeats the
 * template lookup and keeps only templates whose stored JSON scopes allow the service desk.
 */
package com.soldara.jiraxporter.condition;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.Condition;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldara.jiraxporter.ao.entity.XporterSetting;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.ao.service.XporterSettingsAOService;
import com.soldara.jiraxporter.manager.PermissionManager;
import com.soldara.jiraxporter.manager.ServiceDeskPermissionManager;
import com.soldara.jiraxporter.utils.LicenseManager;
import com.soldara.jiraxporter.utils.TemplateScopes;
import com.soldara.jiraxporter.utils.XporterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class JSDAccessCondition implements Condition {
    private static final Logger logger = Logger.getLogger(JSDAccessCondition.class);

    private final PermissionManager xporterPermissionManager;
    private final ServiceDeskPermissionManager serviceDeskPermissionManager;
    private XporterSettingsAOService xporterSettingsService;

    public JSDAccessCondition(PermissionManager xporterPermissionManager, ServiceDeskPermissionManager serviceDeskPermissionManager, XporterSettingsAOService xporterSettingsService) {
        this.xporterPermissionManager = xporterPermissionManager;
        this.serviceDeskPermissionManager = serviceDeskPermissionManager;
        this.xporterSettingsService = xporterSettingsService;
    }

    @Override
    public void init(Map<String, String> params) {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        if (!XporterUtils.isToEnableJSD()) {
            return false;
        }

        if (!LicenseManager.getInstance().isLicenseKeyValidOrCommercialExpiredLicense()) {
            return false;
        }

        XporterSetting currentSetting = xporterSettingsService.getByKey("ENABLE_XPORTER_FOR_JSD");
        // A missing row hides the option; only the exact string "false" disables it, while other
        // values enable it.
        if (currentSetting == null || Boolean.FALSE.toString().equals(currentSetting.getSettingValue())) {
            return false;
        }

        try {
            final ApplicationUser user = (ApplicationUser) context.get("user");
            final Issue issue = (Issue) context.get("issue");
            // Both values are needed, because the customer check and the template lookup use them.
            if (user == null || issue == null) {
                return false;
            }
            if (!serviceDeskPermissionManager.isCustomer(user, issue)) {
                return false;
            }
            List<XporterTemplate> templates = xporterPermissionManager.getTemplates(user.getName(), issue, TemplateScopes.JIRA_SERVICE_DESK);
            // A null list and an empty list both hide the option.
            return (templates != null && !templates.isEmpty());
        } catch (Exception ex) {
            logger.error("An error has occurred while Xporter is checking if the Single Issue Panel should be shown.", ex);
            // Once the license and settings checks have passed, a failure in the permission
            // lookups shows the option rather than hiding it.
            return true;
        }
    }

    /**
     * Returns a new list each call; a null issue is logged and gives an empty list without calling
     * the permission manager.
     */
    public List<XporterTemplate> getTemplateFiles(String username, Issue selectedIssue) {
        if (selectedIssue == null) {
            logger.error("Cannot find the issue key");
            return new ArrayList<XporterTemplate>();
        }

        final List<XporterTemplate> allowedTemplates = xporterPermissionManager.getTemplates(username, selectedIssue, TemplateScopes.JIRA_SERVICE_DESK);
        List<XporterTemplate> result = new ArrayList<>();
        for (XporterTemplate template: allowedTemplates) {
            // Scope data narrows the permission manager's result further; templates without scope
            // data are kept.
            if (hasRequiredScopes(template.getScopes())) {
                result.add(template);
            }
        }
        return result;
    }

    /**
     * The scopes text is a JSON object mapping scope ids to booleans. Null text, or text that Gson
     * parses to null, counts as allowed. JSON that Gson cannot parse throws from fromJson, and
     * this method does not catch it.
     */
    private boolean hasRequiredScopes(String scopes) {
        if (scopes == null) {
            return true;
        }
        Gson gson = new Gson();
        Map<String, Boolean> currentScopes = gson.fromJson(scopes, new TypeToken<HashMap<String, Boolean>>(){}.getType());
        if (currentScopes == null) {
            return true;
        }
        // Only a stored true passes: for example, with the service desk id mapped to false, or
        // missing from the map, get yields false or null and the result is false.
        return Boolean.TRUE.equals(currentScopes.get(TemplateScopes.JIRA_SERVICE_DESK.getId()));
    }
}
