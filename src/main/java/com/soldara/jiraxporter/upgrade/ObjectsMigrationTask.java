/*
 * Upgrade task that asks the shared upgrade manager to move stored export data into ActiveObjects,
 * unless the manager reports its request as already sent. Any failure is logged and swallowed, so
 * the upgrade itself never aborts.
 */
package com.soldara.jiraxporter.upgrade;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.soldara.jiraxporter.component.ObjectsUpgradeManager;

import java.util.Collection;

import org.apache.log4j.Logger;

public class ObjectsMigrationTask implements PluginUpgradeTask {

    private static final Logger LOGGER = Logger.getLogger(ObjectsMigrationTask.class);
    private ObjectsUpgradeManager objectsUpgradeManager;

    @Override
    public int getBuildNumber() {
        // Build numbers order the tasks: this one is below the V500 and V511 numbers, so it runs
        // before both.
        return 100043700;
    }

    @Override
    public String getShortDescription() {
        return "Migrates older values, stored in PropertyObjects to ActiveObjects, when the plugin is upgraded.";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        // The manager is looked up lazily on the first upgrade call rather than injected.
        if (objectsUpgradeManager == null) {
            objectsUpgradeManager = ObjectsUpgradeManager.getInstance();
        }
        try {
            if (!objectsUpgradeManager.isRequestSent()) {
                LOGGER.info("Migrating stored export data to ActiveObjects...");
                objectsUpgradeManager.performObjectsUpgradeProcess();
                LOGGER.info("Migration done.");
            }
        } catch (Exception e) {
            // Errors are logged, not rethrown
            LOGGER.error("Error performing stored data migration to ActiveObjects.", e);
        }

        // Null means no messages are returned, so a failure shows only in the log.
        return null;
    }

    @Override
    public String getPluginKey() {
        return "com.soldara.plugins.jiraxporter";
    }
}
