/*
 * Upgrade task that runs the shared manager's migration and then reshapes the ActiveObjects schema
 * with a destructive migration over the plugin's entity classes. The ActiveObjects handle comes in
 * through the constructor, while the upgrade manager is looked up lazily on first use. Both steps
 * share one try block: if the manager's process throws, the schema migration is skipped, and the
 * error is logged, not rethrown, with null returned as the message list.
 */
package com.soldara.jiraxporter.upgrade;

import com.aspose.cells.Workbook;
import com.aspose.words.Document;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.soldara.jiraxporter.ao.entity.XporterDocument;
import com.soldara.jiraxporter.ao.entity.XporterProject;
import com.soldara.jiraxporter.ao.entity.XporterScheduledReport;
import com.soldara.jiraxporter.ao.entity.XporterScheme;
import com.soldara.jiraxporter.ao.entity.XporterSecurity;
import com.soldara.jiraxporter.ao.entity.XporterSecurityBackup;
import com.soldara.jiraxporter.ao.entity.XporterServer;
import com.soldara.jiraxporter.ao.entity.XporterSetting;
import com.soldara.jiraxporter.ao.entity.XporterStoreTemplate;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils.AsposeExcelUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.AsposeWordUtils;
import com.soldara.jiraxporter.component.ObjectsUpgradeManager;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.utils.XporterUtils;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class ObjectsMigrationTaskV511 implements PluginUpgradeTask {

    /**
     * Named after ObjectsMigrationTask, like the V500 task's logger, so all three tasks log under
     * one category.
     */
    private static final Logger logger = Logger.getLogger(ObjectsMigrationTask.class);
    private ObjectsUpgradeManager objectsUpgradeManager;
    /**
     * Set once by the constructor and used only by the schema migration.
     */
    private final ActiveObjects ao;

    public ObjectsMigrationTaskV511(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public int getBuildNumber() {
        // The highest of the three task numbers, so this runs after ObjectsMigrationTask and the
        // V500 task.
        return 100051001;
    }

    @Override
    public String getShortDescription() {
        return "Delete unnecessary tables/columns from database.";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        if (objectsUpgradeManager == null) {
            objectsUpgradeManager = ObjectsUpgradeManager.getInstance();
        }
        try {
            // A request already reported as sent skips both the manager's process and the schema
            // migration.
            if (!objectsUpgradeManager.isRequestSent()) {
                logger.info("Migrating ActiveObjects...");
                // The manager's process runs before the schema change, so it still works against
                // the schema as it was before this migration.
                objectsUpgradeManager.performObjectsUpgradeProcess();
                execute();
                logger.info("Migration done.");
            }
        } catch (Exception e) {
            // Errors are logged, not rethrown
            logger.error("Error performing ActiveObjects migration.", e);
        }
        return null;
    }

    private void execute() {
        logger.info("before.........ao.migrateDestructively");
        // Destructive migration brings the schema in line with exactly these ten entity classes
        // and can drop columns or tables along the way, so an entity left out of this array risks
        // losing its stored data.
        ao.migrateDestructively(new Class[]{
                XporterDocument.class,
                XporterTemplate.class,
                XporterSetting.class,
                XporterScheme.class,
                XporterServer.class,
                XporterScheduledReport.class,
                XporterProject.class,
                XporterStoreTemplate.class,
                XporterSecurity.class,
                XporterSecurityBackup.class
        });
        logger.info("after.........ao.migrateDestructively");
    }

    private void processTemplateFile(XporterTemplate xporterTemplate) {
        try {
            XporterTemplateAOService xporterTemplateAOService = StaticAccessor.getXporterTemplateAOService();

            String originalPath = XporterUtils.getTemplateURLFile(xporterTemplate.getFilename());
            String extension = XporterUtils.getTemplateExtension(xporterTemplate.getFilename());

            List<String> usedMappings;

            if (".XLSX".equalsIgnoreCase(extension) || ".XLSM".equalsIgnoreCase(extension)) {
                usedMappings = AsposeExcelUtils.getUsedMappings(new Workbook(originalPath), false);
            } else {
                usedMappings = AsposeWordUtils.getUsedMappings(new Document(originalPath), false);
            }

            xporterTemplateAOService.updateUsedMappings(xporterTemplate.getID(), usedMappings);
            logger.info("Template File: " + xporterTemplate.getFilename() + " was succeccfully processed.");
        } catch (Exception e) {
            logger.error("Template File: " + xporterTemplate.getFilename() + " was not succeccfully processed.", e);
        }
    }

    @Override
    public String getPluginKey() {
        return "com.soldara.plugins.jiraxporter";
    }

}
