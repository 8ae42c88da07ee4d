/*
 * Upgrade task for the 5.0.0 data layout: after the shared manager's migration it fires the
 * post-install event and then rescans every stored template file. The rescan opens each file with
 * the Aspose library that matches its extension to collect the mappings it uses, resets the
 * template's scopes, and saves both back through the template service. These steps run in a fixed
 * order inside one try block, so an exception in an earlier step skips the later ones, and it is
 * logged rather than rethrown.
 */
package com.soldara.jiraxporter.upgrade;

import com.aspose.cells.Workbook;
import com.aspose.words.Document;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.base.config.XporterPostInstallEvent;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils.AsposeExcelUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.AsposeWordUtils;
import com.soldara.jiraxporter.component.LifecycleManager;
import com.soldara.jiraxporter.component.ObjectsUpgradeManager;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.utils.TemplateScopes;
import com.soldara.jiraxporter.utils.XporterUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ObjectsMigrationTaskV500 implements PluginUpgradeTask {

    /**
     * The logger is named after ObjectsMigrationTask, so these entries land in that task's
     * category.
     */
    private static final Logger logger = Logger.getLogger(ObjectsMigrationTask.class);
    private ObjectsUpgradeManager objectsUpgradeManager;

    @Override
    public int getBuildNumber() {
        // Above ObjectsMigrationTask's number and below V511's, so this task runs between them.
        return 100050000;
    }

    @Override
    public String getShortDescription() {
        return "Migrates older values, stored in PropertyObjects to ActiveObjects, when the plugin is upgraded to v5.0.0";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        if (objectsUpgradeManager == null) {
            objectsUpgradeManager = ObjectsUpgradeManager.getInstance();
        }
        try {
            // When the manager reports its request as already sent, none of the three steps below
            // run.
            if (!objectsUpgradeManager.isRequestSent()) {
                logger.info("Migrating stored export data to ActiveObjects...");
                objectsUpgradeManager.performObjectsUpgradeProcess();
                XporterPostInstallEvent event = new XporterPostInstallEvent();
                event.execute();
                executeV500();
                logger.info("Migration done.");
            }
        } catch (Exception e) {
            // Errors are logged, not rethrown
            logger.error("Error performing stored data migration to ActiveObjects.", e);
        }
        return null;
    }

    @Override
    public String getPluginKey() {
        return "com.soldara.plugins.jiraxporter";
    }

    public void executeV500() {
        try {
            // Both licenses are loaded first, so the Workbook and Document loads in the loop run
            // under them.
            LifecycleManager.loadAsposeWordsLicense();
            LifecycleManager.loadAsposeCellsLicense();
            XporterTemplateAOService xporterTemplateAOService = StaticAccessor.getXporterTemplateAOService();
            List<XporterTemplate> templateList = xporterTemplateAOService.getAll();
            // A failure on one template is caught inside processTemplateFile, so the loop goes on;
            // only a license or getAll failure ends it early.
            for (XporterTemplate xporterTemplate : templateList) {
                processTemplateFile(xporterTemplate);
            }
        } catch (Exception e) {
            logger.error("Error migrating template files", e);
        }
    }

    private void processTemplateFile(XporterTemplate template) {

        try {
            XporterTemplateAOService xporterTemplateAOService = StaticAccessor.getXporterTemplateAOService();

            String originalPath = XporterUtils.getTemplateURLFile(template.getFilename());
            String extension = XporterUtils.getTemplateExtension(template.getFilename());

            List<String> usedMappings;

            // The check ignores case and expects the leading dot, so ".xlsm" opens as a workbook,
            // while every other extension is read as a Word document.
            if (".XLSX".equalsIgnoreCase(extension) || ".XLSM".equalsIgnoreCase(extension)) {
                usedMappings = AsposeExcelUtils.getUsedMappings(new Workbook(originalPath), false);
            } else {
                usedMappings = AsposeWordUtils.getUsedMappings(new Document(originalPath), false);
            }

            Map<String, Boolean> scopes = new HashMap<>();
            // Non-preinstalled templates get every scope id set to true; for a file id containing
            // "Template-preinstalled", the map is replaced by the stored JSON scopes instead,
            // reparsed the same way on each pass.
            for (TemplateScopes temp : TemplateScopes.values()) {
                if (!template.getFileId().contains("Template-preinstalled")) {
                    scopes.put(temp.getId(), true);
                } else {
                    scopes = new Gson().fromJson(template.getScopes(), new TypeToken<HashMap<String, Boolean>>() {}.getType());
                }
            }

            // Scopes are saved first, then update rewrites the template's existing fields
            // unchanged together with the fresh mapping list.
            xporterTemplateAOService.editScopes(template.getID(), scopes);
            xporterTemplateAOService.update(template.getID(), template.getName(), template.getDescription(), template.getFilename(), template.getFileId(), usedMappings);
            logger.info("Template File: " + template.getFilename() + " was succeccfully processed.");
        } catch (Exception e) {
            logger.error("Template File: " + template.getFilename() + " was not succeccfully processed.", e);
        }
    }
}
