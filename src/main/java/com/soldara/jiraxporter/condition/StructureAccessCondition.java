/*
 * Decides whether the Structure export option appears, using only global state. It checks that the
 * license is valid or a commercial expired one, that the Structure integration is present, and
 * that the ENABLE_XPORTER_FOR_STRUCTURE setting exists and is not "false". Unlike the other
 * conditions, it looks up no user or issue. getTemplateFiles supplies the templates for that
 * option from the permission manager's bulk export list.
 */
package com.soldara.jiraxporter.condition;

import com.atlassian.plugin.web.Condition;
import com.soldara.jiraxporter.ao.entity.XporterSetting;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.ao.service.XporterSettingsAOService;
import com.soldara.jiraxporter.integration.structure.StructureAccessor;
import com.soldara.jiraxporter.manager.PermissionManager;
import com.soldara.jiraxporter.utils.LicenseManager;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Verify if the Xporter for Structure option should be displayed
 */
public class StructureAccessCondition implements Condition {

    private static final Logger LOGGER = Logger.getLogger(StructureAccessCondition.class);

    private final PermissionManager xporterPermissionManager;
    private XporterSettingsAOService xporterSettingsService;

    public StructureAccessCondition(PermissionManager xporterPermissionManager, XporterSettingsAOService xporterSettingsService) {
        this.xporterPermissionManager = xporterPermissionManager;
        this.xporterSettingsService = xporterSettingsService;
    }

    @Override
    public void init(Map<String, String> params) {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        // The license is checked first, so without a usable license neither the Structure lookup
        // nor the settings read runs.
        if (!LicenseManager.getInstance().isLicenseKeyValidOrCommercialExpiredLicense()) {
            return false;
        }

        if (!StructureAccessor.isStructurePresent()) {
            return false;
        }

        XporterSetting currentSetting = xporterSettingsService.getByKey("ENABLE_XPORTER_FOR_STRUCTURE");
        // A missing row hides the option; any stored value other than exactly "false", for example
        // "yes", leaves it shown.
        if (currentSetting == null || Boolean.FALSE.toString().equals(currentSetting.getSettingValue())) {
            return false;
        }

        return true;
    }

    /**
     * Delegates with no arguments, so the list comes entirely from the permission manager's bulk
     * export lookup, with no filtering here.
     */
    public List<XporterTemplate> getTemplateFiles() {
        return xporterPermissionManager.getTemplatesBulkExport();
    }
}
