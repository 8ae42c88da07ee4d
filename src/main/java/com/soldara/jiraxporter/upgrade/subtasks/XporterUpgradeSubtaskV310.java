/*
 * Gives each stored template file a unique name on disk. For every template record, the file is
 * moved from its original file name to a random UUID inside the templates folder. Only when the
 * move succeeds is that UUID recorded as the template's file ID, while the original file name is
 * kept. Each template is handled in its own try block, so one failed move is logged and the rest
 * continue.
 */
package com.soldara.jiraxporter.upgrade.subtasks;

import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.rest.services.XporterTemplatesService;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class XporterUpgradeSubtaskV310 implements XporterUpgradeSubTask {

    private static final Logger LOGGER = Logger.getLogger(XporterUpgradeSubtaskV310.class);

    public XporterUpgradeSubtaskV310() {
    }

    @Override
    public void execute() {
        try {
            XporterTemplateAOService xporterTemplateAOService = StaticAccessor.getXporterTemplateAOService();
            List<XporterTemplate> templateList = xporterTemplateAOService.getAll();

            for (XporterTemplate xporterTemplate : templateList) {
                processTemplateFile(xporterTemplate);
            }
        } catch (Exception e) {
            LOGGER.error("Error migrating template files", e);
        }
    }

    private void processTemplateFile(XporterTemplate template) {
        XporterTemplateAOService xporterTemplateAOService = StaticAccessor.getXporterTemplateAOService();

        String uniqueTemplateID = UUID.randomUUID().toString();
        // Both paths share the prefix returned by buildTemplatesPath, with no separator added
        // between it and the name.
        String originalPath = XporterTemplatesService.buildTemplatesPath() + template.getFilename();
        String targetPath = XporterTemplatesService.buildTemplatesPath() + uniqueTemplateID;
        try {
            template.setFileId(uniqueTemplateID);

            File originalFile = new File(originalPath);
            File targetFile = new File(targetPath);

            // File.renameTo reports failure by returning false rather than throwing, so the record
            // is updated only on true.
            if (originalFile.renameTo(targetFile)) {
                xporterTemplateAOService.update(template.getID(),template.getName(),template.getDescription(),template.getFilename(),uniqueTemplateID,null);
                LOGGER.info("Template File: " + template.getFilename() + " was succeccfully processed.");
            } else {
                LOGGER.error("Template File: " + template.getFilename() + " was not succeccfully processed.");
            }
        } catch (Exception e) {
            LOGGER.error("Template File: " + template.getFilename() + " was not succeccfully processed.",e);
        }
    }
}
