/*
 * Removes references to templates that no longer exist from every permission scheme. execute
 * collects the IDs of all current template records and passes them, with all schemes, to
 * checkDeletedProjectsInSchemes. That method parses each scheme's JSON config, filters each issue
 * type's template list against those IDs and writes the config back. Every scheme whose config
 * parses is rewritten, whether or not anything was removed, and an exception anywhere stops the
 * remaining schemes and is logged by execute.
 */
package com.soldara.jiraxporter.upgrade.subtasks;

import com.google.gson.Gson;
import com.soldara.jiraxporter.ao.entity.XporterScheme;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.ao.service.XporterSchemeAOService;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.json.config.IssueTypeMapping;
import com.soldara.jiraxporter.json.config.SchemeConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class XporterUpgradeSubtaskV400 implements XporterUpgradeSubTask {

    private static final Logger LOGGER = Logger.getLogger(XporterUpgradeSubtaskV400.class);

    public XporterUpgradeSubtaskV400() {
    }

    @Override
    public void execute() {
        try {
            LOGGER.debug("Starting the execute method for Upgrade Task V400");
            XporterTemplateAOService xporterTemplateAOService = StaticAccessor.getXporterTemplateAOService();
            XporterSchemeAOService xporterSchemeAOService = StaticAccessor.getXporterSchemeAOService();

            List<XporterTemplate> allTemplates = xporterTemplateAOService.getAll();

            // Holds boxed Integer IDs, so the contains check below compares by value against the
            // Integer entries of each mapping.
            ArrayList<Integer> allTemplateIds = new ArrayList<>();

            for(XporterTemplate xporterTemplate : allTemplates){
                allTemplateIds.add(xporterTemplate.getID());
            }

            List<XporterScheme> schemesList = xporterSchemeAOService.getAll();

            checkDeletedProjectsInSchemes(xporterSchemeAOService, allTemplateIds, schemesList);
        } catch (Exception e) {
            LOGGER.error("Error migrating template files", e);
        }
    }

    private void checkDeletedProjectsInSchemes(XporterSchemeAOService xporterSchemeAOService, List<Integer> allTemplateIds, List<XporterScheme> schemesList) {

        for(XporterScheme curScheme : schemesList){

            //Get Scheme config
            Gson gson = new Gson();
            SchemeConfig schemeConfig = gson.fromJson(curScheme.getConfig(), SchemeConfig.class);

            // A config that parses to null leaves the scheme untouched.
            if (null != schemeConfig) {

                //Get all issue type mapping in each scheme
                IssueTypeMapping[] issueTypesInScheme = schemeConfig.getIssueTypes();
                for(IssueTypeMapping issueTypeMap : issueTypesInScheme){
                    // Arrays.asList returns a fixed-size list whose remove throws, so the IDs are
                    // copied into an ArrayList before filtering through the iterator.
                    List<Integer> templatesInScheme = new ArrayList<>(Arrays.asList(issueTypeMap.getTemplates()));

                    Iterator it = templatesInScheme.iterator();
                    while(it.hasNext()){
                        Integer curSchemeTemplateId = (Integer) it.next();

                        //Check if templateId is in AllTemplateIds
                        if(!allTemplateIds.contains(curSchemeTemplateId)){
                            //If not remove the Id from our list
                            LOGGER.debug("REMOVING: " + curSchemeTemplateId + " FROM: " + curScheme.getName());
                            // Example: with templates 1, 2 and 5 on record, a mapping holding 2, 3
                            // and 5 keeps 2 and 5.
                            it.remove();
                        }
                    }
                    //Replace the list with the new list
                    issueTypeMap.setTemplates(templatesInScheme.toArray(new Integer[templatesInScheme.size()]));
                }
                //Replace new IssueTypeList with new List and update scheme config
                schemeConfig.setIssueTypes(issueTypesInScheme);
                // Keeps the scheme's ID, name and description and replaces only the config JSON.
                xporterSchemeAOService.update(curScheme.getID(), curScheme.getName(), curScheme.getDescription(), gson.toJson(schemeConfig));
            }
        }
    }
}
