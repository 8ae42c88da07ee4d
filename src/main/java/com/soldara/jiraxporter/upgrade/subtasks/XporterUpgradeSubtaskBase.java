/*
 * Shared helper for upgrade steps: it stores one setting key and value through the settings
 * service and logs the record it gets back. Any failure is logged and swallowed, so the calling
 * step carries on with its next setting.
 */
package com.soldara.jiraxporter.upgrade.subtasks;

import com.soldara.jiraxporter.ao.entity.XporterSetting;
import com.soldara.jiraxporter.component.StaticAccessor;

import org.apache.log4j.Logger;

public class XporterUpgradeSubtaskBase {

    private static final Logger LOGGER = Logger.getLogger(XporterUpgradeSubtaskBase.class);

    protected void createSetting(String settingKey, String value)
    {
        try {
            XporterSetting val = StaticAccessor.getXporterSettingsAOService().create(settingKey, value);

            if (val != null) {
                LOGGER.info("Created setting " + val.getSettingKey() + " with value " + val.getSettingValue());
            }
        } catch (Exception e) {
            LOGGER.error("Error creating setting " + settingKey + " with value " + value, e);
        }
    }
}
