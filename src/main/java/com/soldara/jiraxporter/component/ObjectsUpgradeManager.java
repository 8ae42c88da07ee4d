/*
 * Runs the one-time migration of stored plugin data into Active Objects through a lazily created
 * singleton. performObjectsUpgradeProcess reads the stored DB_VERSION setting and looks up the
 * ordered subtask versions for it. It then instantiates each subtask class by name, runs it, and
 * afterwards writes version "511". Two flags let callers poll whether a run was requested and
 * whether it has ended. Settings are reached through StaticAccessor, which must be populated
 * before the upgrade runs.
 */
package com.soldara.jiraxporter.component;

import com.google.gson.Gson;
import com.soldara.jiraxporter.ao.entity.XporterSetting;
import com.soldara.jiraxporter.ao.service.XporterSettingsAOService;
import com.soldara.jiraxporter.upgrade.subtasks.XporterUpgradeSubTask;
import com.soldara.jiraxporter.upgrade.subtasks.XporterUpgradeVersionsUtils;

import java.util.Map;

import org.apache.log4j.Logger;

public class ObjectsUpgradeManager {

    private static final Logger LOGGER = Logger.getLogger(ObjectsUpgradeManager.class);

    private static ObjectsUpgradeManager instance;
    private static Gson gson = new Gson();

    /**
     * Both flags are plain, unsynchronized fields. requestSent blocks repeat runs for the life of
     * the singleton.
     */
    private boolean requestSent = false;
    private boolean upgradeFinished = false;

    /**
     * Synchronized on the class, so concurrent first calls still create exactly one instance.
     */
    public synchronized static ObjectsUpgradeManager getInstance(){
        if(instance == null){
            instance = new ObjectsUpgradeManager();
        }
        return instance;
    }

    public void performObjectsUpgradeProcess() throws Exception {

        //Objects upgrade process
        if (!requestSent) {
            try {
                // Set before the work starts, so a second call during or after a run does nothing.
                // On failure it is cleared so a later call can retry, while upgradeFinished is
                // still set so pollers stop waiting.
                requestSent = true;
                startActiveObjectsUpgradeProcess();
                upgradeFinished = true;
            } catch (Exception e) {
                requestSent = false;
                upgradeFinished = true;
                throw e;
            }
        }
    }

    public boolean isUpgradeFinished() {
        return upgradeFinished;
    }

    public boolean isRequestSent() {
        return requestSent;
    }

    private void startActiveObjectsUpgradeProcess() {
        try {
            // Each version string from the mapping is appended to this prefix to form a class
            // name. For example, version "2" loads XporterUpgradeSubtaskV2, which needs an
            // accessible no-argument constructor for newInstance.
            String className = "com.soldara.jiraxporter.upgrade.subtasks.XporterUpgradeSubtaskV";

            String currentVersion = getCurrentVersion();
            String[] versions = getSubTasks(currentVersion);
            if (versions != null) {
                // Subtasks run in array order. The first one that fails stops the rest and is
                // logged as a warning, and the finally block still writes the version.
                for (String version : versions) {
                    LOGGER.info("Executing subtask: " + className + version);
                    Class c = Class.forName(className + version);
                    XporterUpgradeSubTask xporterUpgradeSubTask = (XporterUpgradeSubTask) c.newInstance();
                    xporterUpgradeSubTask.execute();
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Failed upgrade process from property objects to active objects.", e);
        } finally {
            // Runs whether or not the subtasks succeeded. The next run therefore looks up subtasks
            // for "511" rather than for the earlier stored version.
            updateVersion("511");
        }
    }

    private String[] getSubTasks(String currentVersion) {
        Map<String, String[]> versions = XporterUpgradeVersionsUtils.getVersionMapping();
        // A missing version is looked up under the string key "null", because the mapping is keyed
        // by strings.
        if (currentVersion == null) {
            return versions.get("null");
        } else {
            return versions.get(currentVersion);
        }
    }

    private String getCurrentVersion() {
        try {

            // An absent row or any read error yields null, which selects the "null" mapping entry.
            XporterSetting versionSettings = StaticAccessor.getXporterSettingsAOService().getByKey("DB_VERSION");
            if (versionSettings == null) {
                return null;
            } else {
                return versionSettings.getSettingValue();
            }
        } catch (Exception e) {
            LOGGER.warn("An error has occurred while getting the current Xporter for JIRA version");
            return null;
        }
    }

    private void updateVersion(String newVersion) {
        try {

            XporterSettingsAOService xporterSettingsAOService = StaticAccessor.getXporterSettingsAOService();
            // Only updates an existing row. When getByKey returns null, the getID call throws, the
            // catch logs a warning, and the version stays unwritten.
            XporterSetting versionSettings = xporterSettingsAOService.getByKey("DB_VERSION");
            xporterSettingsAOService.update(versionSettings.getID(), versionSettings.getSettingKey(), newVersion);
        } catch (Exception e) {
            LOGGER.warn("An error has occurred while getting the current Xporter for JIRA version");
        }
    }
}
