/*
 * Decides whether the single issue export panel appears. It first reads the
 * ENABLE_SINGLE_ISSUE_VIEW_PANEL setting through the static accessor. A logged-in user then needs
 * export permission on the issue and at least one template in the SINGLE_EXPORT scope. An
 * anonymous visitor sees the panel only when ALLOW_ANONYMOUS_REQUESTS is exactly "true". Any
 * exception is logged and the panel stays hidden.
 */
package com.soldara.jiraxporter.condition;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.Condition;
import com.soldara.jiraxporter.ao.entity.XporterSetting;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.manager.PermissionManager;
import com.soldara.jiraxporter.utils.TemplateScopes;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Verify if the Xporter single issue panel should be displayed
 */
public class AccessCondition implements Condition {
    private static final Logger LOGGER = Logger.getLogger(AccessCondition.class);

    private PermissionManager xporterPermissionManager;

    public AccessCondition(final PermissionManager xporterPermissionManager) {
        this.xporterPermissionManager = xporterPermissionManager;
    }

    @Override
    public void init(Map<String, String> params) {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        try {
            //if the single issue panel is not enable the box should not be displayed
            final XporterSetting enableSettingEnableSingleIssueViewPanel = StaticAccessor.getXporterSettingsAOService().getByKey("ENABLE_SINGLE_ISSUE_VIEW_PANEL");

            // A missing setting row passes this check, so the panel is on by default; only a
            // stored value other than exactly "true", such as "false" or "TRUE", hides it.
            if (enableSettingEnableSingleIssueViewPanel != null && (enableSettingEnableSingleIssueViewPanel == null || !"true".equals(enableSettingEnableSingleIssueViewPanel.getSettingValue()))) {
                return false;
            }

            // A null user means an anonymous request, which is handled by the else branch instead
            // of the permission checks.
            final ApplicationUser user = (ApplicationUser) context.get("user");
            if (null != user) {
                final Issue issue = (Issue) context.get("issue");
                // Both checks must pass: for example, a user with export permission but zero
                // matching templates still gets false.
                if (xporterPermissionManager.hasPermissionToExport(user.getName(), issue)
                        && xporterPermissionManager.getTemplates(user.getName(), issue, TemplateScopes.SINGLE_EXPORT).size() > 0) {
                    return true;
                }
                return false;
            } else {
                //per issue reports - exporter panel - if it's enable allow anonymous requests to exporter
                final XporterSetting enableSettingEnableAnonymousRequests = StaticAccessor.getXporterSettingsAOService().getByKey("ALLOW_ANONYMOUS_REQUESTS");
                if (enableSettingEnableAnonymousRequests != null && "true".equals(enableSettingEnableAnonymousRequests.getSettingValue())) {
                    return true;
                }
            }
        } catch (Exception ex) {
            // After logging, control falls through to the final return, so any failure hides the
            // panel.
            LOGGER.error("An error has occurred while Xporter is checking if the Single Issue Panel should be shown.", ex);
        }
        return false;
    }
}
