/*
 * Decides whether the automated reports button appears. It checks, in order: the license is valid
 * or a commercial expired one; the ENABLE_AUTOMATED_REPORTS setting exists and is not "false"; and
 * the context holds a logged-in user. The first failing check returns false. Anonymous visitors
 * never see the button.
 */
package com.soldara.jiraxporter.condition;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.soldara.jiraxporter.ao.entity.XporterSetting;
import com.soldara.jiraxporter.ao.service.XporterSettingsAOService;
import com.soldara.jiraxporter.utils.LicenseManager;

import java.util.Map;

import org.apache.log4j.Logger;

public class AutomatedReportsAccessCondition implements Condition {

    private static final Logger logger = Logger.getLogger(AutomatedReportsAccessCondition.class);

    private XporterSettingsAOService xporterSettingsService;

    public AutomatedReportsAccessCondition(XporterSettingsAOService xporterSettingsService) {
        this.xporterSettingsService = xporterSettingsService;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        if (!LicenseManager.getInstance().isLicenseKeyValidOrCommercialExpiredLicense()) {
            return false;
        }

        XporterSetting currentSetting = xporterSettingsService.getByKey("ENABLE_AUTOMATED_REPORTS");
        // Unlike the single issue panel, a missing row hides the button here; any stored value
        // other than exactly "false", such as "no", leaves it enabled.
        if (currentSetting == null || Boolean.FALSE.toString().equals(currentSetting.getSettingValue())) {
            return false;
        }

        try {
            final ApplicationUser user = (ApplicationUser) context.get("user");
            if (user != null) {
                return true;
            }
        } catch (Exception ex) {
            logger.error("An error has occurred while Xporter is checking if the automated reports button shoud be shown.", ex);
            // An exception while reading the user shows the button instead of hiding it.
            return true;
        }

        return false;
    }
}
