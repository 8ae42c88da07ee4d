/*
 * Moves the add-on's configuration from OFBiz-backed property sets into Active Objects records
 * during an upgrade. execute first writes the version setting and the simple settings. It then
 * registers the template files found on disk, writes the default-template setting, and finally
 * creates one permission scheme per configured project. The later steps look templates up by file
 * name, so they find only what upgradeTemplates has already created. Every old property is read
 * through getPropertySet, and JSON-valued ones are parsed with the shared Gson instance; each step
 * catches and logs its own exceptions, so a failure in one does not stop the next.
 */
package com.soldara.jiraxporter.upgrade.subtasks;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;
import com.soldara.jiraxporter.ao.entity.XporterScheme;
import com.soldara.jiraxporter.ao.entity.XporterSetting;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.ao.service.XporterSchemeAOService;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.commons.document.builder.api.format.BulkExportBreakPagesOptions;
import com.soldara.jiraxporter.commons.document.builder.api.format.OutputFormatType;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.json.config.IssueTypeMapping;
import com.soldara.jiraxporter.json.config.SchemeConfig;
import com.soldara.jiraxporter.utils.PropertyObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class XporterUpgradeSubtaskV300 extends XporterUpgradeSubtaskBase implements XporterUpgradeSubTask {

    private static final Logger logger = Logger.getLogger(XporterUpgradeSubtaskV300.class);
    /**
     * Shared by the JSON helper methods below for parsing old property values; upgradePermissions
     * creates its own instance for writing scheme configs.
     */
    private Gson gson = new Gson();

    @Override
    public void execute() {
        try {
            logger.debug("starting upgrade process to convert property objects to active objects...");

            // Written before any other setting, as a fixed literal rather than a value read from
            // the old properties.
            createSetting("DB_VERSION", "302");

            // When no output formats were selected before, every known output format type is
            // stored, serialized as a JSON list.
            createSettingFromProperty(PropertyObject.OUTPUT_FORMAT_TYPES_SELECTED, "text", "OUTPUT_FORMAT_TYPES_SELECTED", gson.toJson(OutputFormatType.getValues(), List.class));
            createSettingFromProperty(PropertyObject.JIRA_XPORTER_LICENSE_KEY, "text", "JIRA_XPORTER_LICENSE_KEY", null);
            createSettingFromProperty(PropertyObject.BULK_EXPORT_BREAK_PAGES, "text", "BULK_EXPORT_BREAK_PAGES", BulkExportBreakPagesOptions.Default.getValue());
            createSettingFromProperty(PropertyObject.OUTPUT_FORMAT_DEFAULT, "string", "DEFAULT_OUTPUT_FORMATT", null);
            createSettingFromProperty(PropertyObject.ENABLE_ALL_PROJECTS_AND_USERS, "string", "ENABLE_ALL_PROJECTS_AND_USERS", null);
            createSettingFromProperty(PropertyObject.BULK_EXPORT_ISSUES_LIMIT, "text", "BULK_EXPORT_ISSUES_LIMIT", "1000");
            createSettingFromProperty(PropertyObject.ALLOW_ANONYMOUS_REQUESTS, "text", "ALLOW_ANONYMOUS_REQUESTS", "false");
            createSettingFromProperty(PropertyObject.BULK_EXPORT_SIMULTANEOUS_REQUESTS, "text", "BULK_EXPORT_SIMULTANEOUS_REQUESTS", "10");

            // Must run before the DEFAULT_TEMPLATE setting and upgradePermissions, because both
            // resolve template file names to the records created here.
            upgradeTemplates();

            // The old property holds a template file name, which createSettingFromProperty swaps
            // for that template's ID when a matching record exists; when the property is unset,
            // "0" is used instead.
            createSettingFromProperty(PropertyObject.FILE_SAVE, "string", "DEFAULT_TEMPLATE", "0");

            upgradePermissions();

            logger.info("Finished upgrade process.");

        } catch (Exception e) {
            // Reached only by exceptions thrown outside the step methods' own catch blocks, such
            // as while building the default argument values; the remaining steps are then skipped.
            logger.warn("Failed upgrade process from property objects to active objects.", e);
        }
    }


    /**
     * Copies one old property into a setting. A valueType of "string" in any letter case reads it
     * with getString, and anything else uses getText. The key-specific conversions below are
     * applied next, then defaultValue fills in a null result, and the setting is written only if a
     * value remains. With a null defaultValue, a missing property produces no setting at all.
     */
    private void createSettingFromProperty(PropertyObject theObject, String valueType, String settingKey, String defaultValue)
    {
        try {
            PropertySet properties = getPropertySet(theObject);

            String value = "string".equalsIgnoreCase(valueType) ? properties.getString(theObject.getName()) : properties.getText(theObject.getName());

            if ("string".equalsIgnoreCase(valueType)) {
                value = properties.getString(theObject.getName());
            } else {
                value = properties.getText(theObject.getName());
            }


            // This needs to handle the aggregate option of both options in the old property system to one in the new system
            if (settingKey.equals("BULK_EXPORT_BREAK_PAGES"))  {
                // Example: an old value of "true" becomes the Issues option, while "false" or a
                // missing value becomes null, so the Default option passed in by execute is
                // stored.
                if ("true".equals(value)) {
                    value = BulkExportBreakPagesOptions.Issues.getValue();
                } else {
                    value = null;
                }
            }

            // Runs after the break-pages conversion so that its null result is replaced by the
            // default too.
            if (value == null && defaultValue != null) {
                value = defaultValue;
            }
            if (settingKey.equals("DEFAULT_TEMPLATE")) {
                // Looks the template up by the file name held in value; if none matches, the file
                // name itself (or the "0" default) is stored unchanged.
                XporterTemplate t = StaticAccessor.getXporterTemplateAOService().getByFileName(value);

                if (t != null) {
                    String templateIndex = String.valueOf(t.getID());

                    if (templateIndex != null) {
                        value = templateIndex;
                    }
                }
            }

            // Missing properties with no default skip the write, for example
            // JIRA_XPORTER_LICENSE_KEY when no key was ever saved.
            if (value != null) {
                XporterSetting val = StaticAccessor.getXporterSettingsAOService().create(settingKey, value);

                if (val != null) {
                    logger.info("Created setting " + val.getSettingKey() + " with value " + val.getSettingValue());
                }
            }

        } catch (Exception e) {
            // Errors are logged per setting, so execute still goes on to the next property.
            logger.error("Error creating setting " + settingKey + " with valueType " + valueType + " and default value" + defaultValue, e);
        }
    }

    /**
     * Registers every file in the ExporterTemplates folder under the Jira home as a template
     * record, in sorted file-name order. The template name is the file name up to its last dot
     * ("Invoice.docx" gives "Invoice"), and the full file name is stored as the filename. Nothing
     * is created when the folder does not exist or holds no files.
     */
    private void upgradeTemplates()
    {
        try {
            logger.debug("start upgrading templates.");
            List<String> templateFiles = null;
            String jiraHome = ((JiraHome) ComponentAccessor.getComponentOfType(JiraHome.class)).getHomePath();
            File aDirectory = new File(jiraHome + "/ExporterTemplates");
            if (aDirectory.exists()) {
                String[] filesInDir = aDirectory.list();
                Arrays.sort(filesInDir);
                templateFiles = Arrays.asList(filesInDir);
            }
            if (null != templateFiles && templateFiles.size() > 0) {
                for (String templateFile : templateFiles) {
                    try {
                        // Each file gets its own try block, so one failed create is logged and the
                        // loop moves on to the next file.
                        StaticAccessor.getXporterTemplateAOService().create(templateFile.substring(0, templateFile.lastIndexOf(".")), "", templateFile, "", null, null);
                    } catch (Exception e) {
                        logger.warn("The template name :" + templateFile + " already exists.");
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error upgrading templates", e);
        }
        // Logged even when the outer catch has fired.
        logger.info("Finished upgrading templates.");
    }

    /**
     * Turns the old per-project selections of roles, groups, issue types and their templates into
     * one new permission scheme per project. The selection is stored as the scheme's JSON config,
     * and the scheme is attached to that project. A single outer catch wraps the loop, so any
     * exception, including one from parsing a role ID, ends processing of the remaining projects.
     */
    private void upgradePermissions() {
        try {
            logger.debug("start upgrading schemes.");

            Gson gson = new Gson();
            XporterSchemeAOService xporterSchemeAOService = StaticAccessor.getXporterSchemeAOService();
            XporterTemplateAOService xporterTemplateAOService = StaticAccessor.getXporterTemplateAOService();
            ProjectManager projectManager = ComponentAccessor.getProjectManager();

            // Each of these maps is keyed by project key and is null when its property is unset or
            // fails to parse.
            HashMap<String, List<String>> mapProjectRoles = getProperties(PropertyObject.ROLES_SELECTED);
            HashMap<String, List<String>> mapProjectGroups = getProperties(PropertyObject.GROUPS_SELECTED);
            HashMap<String, List<String>> mapProjectIssueTypes = getProperties(PropertyObject.ISSUE_TYPES_SELECTED);
            // Nested map from project key to issue type ID to a list of template file names.
            HashMap<String, HashMap<String, List<String>>> selectedAllTemplateIssueTypes = getTemplateIssueTypeAssignments();
            // Maps a project key to a flag held as text; a project flagged true gets every role,
            // group, issue type and template, whatever its other selections.
            HashMap<String, String> selectedEnableAllConditions = getProjectsEnableAll();

            // Only projects named in the roles, groups or issue-types maps get a scheme; a project
            // present only in the enable-all or template maps is skipped.
            List<String> projects = getAllProjectsFromConfig(mapProjectRoles, mapProjectGroups, mapProjectIssueTypes);

            if (projects != null) {
                for (String projectKey : projects) {

                    Project project = projectManager.getProjectObjByKey(projectKey);

                    if (project != null) {
                        // The scheme is created first, with no config, so that its generated ID is
                        // available for the update and the project link below.
                        XporterScheme scheme = xporterSchemeAOService.create("Xporter Permission Scheme for " + project.getName(), "");

                        SchemeConfig schemeConfig = new SchemeConfig();

                        String isAllEnabled = selectedEnableAllConditions != null ? selectedEnableAllConditions.get(projectKey) : null;
                        // Boolean.valueOf gives true only for "true" in any letter case; a missing
                        // entry counts as false.
                        boolean isAllEnableForproject = isAllEnabled == null ? false : Boolean.valueOf(isAllEnabled);

                        if (isAllEnableForproject) {
                            // Enable-all grants the ID of every project role in Jira, collected
                            // into an array sized to the role count.
                            Collection<ProjectRole> roles = ((ProjectRoleManager) ComponentAccessor.getComponentOfType(ProjectRoleManager.class)).getProjectRoles();
                            Long[] rolesToAdd = new Long[roles.size()];
                            int i = 0;
                            for (ProjectRole projectRole : roles) {
                                rolesToAdd[i] = projectRole.getId();
                                i++;
                            }
                            schemeConfig.setRoles(rolesToAdd);
                        } else {
                            if (mapProjectRoles != null) {
                                List<String> rolesConfig = mapProjectRoles.get(projectKey);
                                // Role IDs are held as strings in the old JSON and parsed into
                                // Longs; an empty or missing list leaves the scheme's roles unset.
                                if (rolesConfig != null && rolesConfig.size() > 0) {
                                    Long[] roles = new Long[rolesConfig.size()];
                                    int i = 0;
                                    for (String curRole : rolesConfig) {
                                        roles[i] = Long.parseLong(curRole);
                                        i++;
                                    }
                                    schemeConfig.setRoles(roles);
                                }
                            }
                        }

                        if (isAllEnableForproject) {
                            // Enable-all grants every group name in Jira.
                            Collection<Group> groups = ((GroupManager) ComponentAccessor.getComponentOfType(GroupManager.class)).getAllGroups();
                            String[] groupsToAdd = new String[groups.size()];
                            int i = 0;
                            for (Group group : groups) {
                                groupsToAdd[i] = group.getName();
                                i++;
                            }
                            schemeConfig.setGroups(groupsToAdd);
                        } else {
                            if (mapProjectGroups != null) {
                                List<String> groupsConfig = mapProjectGroups.get(projectKey);
                                // Group names are copied as they are; an empty or missing list
                                // leaves the scheme's groups unset.
                                if (groupsConfig != null && groupsConfig.size() > 0) {
                                    String[] groups = new String[groupsConfig.size()];
                                    int i = 0;
                                    for (String curGroup : groupsConfig) {
                                        groups[i] = curGroup;
                                        i++;
                                    }
                                    schemeConfig.setGroups(groups);
                                }
                            }
                        }
                        if (isAllEnableForproject) {
                            // Enable-all maps each issue type in the project's issue type scheme
                            // to every template ID, including those just created by
                            // upgradeTemplates.
                            Collection<IssueType> issuesTypes = ComponentAccessor.getIssueTypeSchemeManager().getIssueTypesForProject(project);
                            IssueTypeMapping[] issueTypesMapping = new IssueTypeMapping[issuesTypes.size()];

                            List<XporterTemplate> newTamplates = xporterTemplateAOService.getAll();
                            int i = 0;
                            for (IssueType issueType : issuesTypes) {
                                issueTypesMapping[i] = new IssueTypeMapping();
                                issueTypesMapping[i].setId(issueType.getId());

                                // The same full list of template IDs is rebuilt for each issue
                                // type.
                                Integer[] templateIDs = new Integer[newTamplates.size()];
                                int j = 0;
                                for (XporterTemplate template : newTamplates) {
                                    templateIDs[j] = template.getID();
                                    j++;
                                }
                                issueTypesMapping[i].setTemplates(templateIDs);

                                i++;
                            }
                            schemeConfig.setIssueTypes(issueTypesMapping);
                        } else if (mapProjectIssueTypes != null) {
                            List<String> issueTypesConfig = mapProjectIssueTypes.get(projectKey);
                            HashMap<String, List<String>> issueTypeMappingConfig = null;

                            if (selectedAllTemplateIssueTypes != null) {
                                issueTypeMappingConfig = selectedAllTemplateIssueTypes.get(projectKey);
                            } else {
                                // Without any saved template assignments an empty map is used, so
                                // each issue type ends up with an empty template array.
                                issueTypeMappingConfig = new HashMap<String, List<String>>();
                            }

                            if (issueTypesConfig != null && mapProjectIssueTypes.size() > 0) {
                                IssueTypeMapping[] issueTypesMapping = new IssueTypeMapping[issueTypesConfig.size()];
                                int i = 0;

                                for (String curIssueType : issueTypesConfig) {
                                    issueTypesMapping[i] = new IssueTypeMapping();
                                    issueTypesMapping[i].setId(curIssueType);

                                    Integer[] templateIDs = null;
                                    // A project or issue type missing from the assignment map also
                                    // gives an empty template array.
                                    List<String> templateList = issueTypeMappingConfig != null ? issueTypeMappingConfig.get(curIssueType) : null;
                                    if (templateList != null && templateList.size() > 0) {
                                        templateIDs = new Integer[templateList.size()];

                                        int j = 0;

                                        for (String templateFileName : templateList) {
                                            // Old assignments name templates by file name, and
                                            // this lookup converts each one to the ID of the
                                            // record created from that file.
                                            XporterTemplate xporterTemplate = xporterTemplateAOService.getByFileName(templateFileName);
                                            if (xporterTemplate != null) {
                                                templateIDs[j] = xporterTemplate.getID();
                                            }
                                            j++;
                                        }
                                    } else {
                                        templateIDs = new Integer[0];
                                    }
                                    issueTypesMapping[i].setTemplates(templateIDs);

                                    i++;
                                }
                                schemeConfig.setIssueTypes(issueTypesMapping);
                            }
                        }

                        // Serializes the finished SchemeConfig with Gson and stores it on the
                        // scheme, keeping its name and description.
                        xporterSchemeAOService.update(scheme.getID(), scheme.getName(), scheme.getDescription(), gson.toJson(schemeConfig));
                        // Attaches the scheme to the project, passing its ID as a one-element
                        // array.
                        xporterSchemeAOService.addSchemeToProject(project.getId(), new Integer[]{scheme.getID()});

                    } else {
                        // Keys whose project no longer exists are logged and get no scheme.
                        logger.warn("Project not found in database: " + projectKey);
                    }
                }
            }


        } catch (Exception e) {
            logger.error("Error upgrading permissions", e);
        }
        logger.info("Finish upgrading schemes.");
    }

    /**
     * Reads the template-to-issue-type assignments and parses them with a TypeToken, so Gson
     * builds the nested maps and string lists directly. Returns null when the property is unset or
     * when anything fails.
     */
    public HashMap<String, HashMap<String, List<String>>> getTemplateIssueTypeAssignments() {

        try {
            PropertySet properties = getPropertySet(PropertyObject.TEMPLATES_ISSUE_TYPES_SELECTED);
            String templateIssueTypes = properties.getText(PropertyObject.TEMPLATES_ISSUE_TYPES_SELECTED.getName());

            if (templateIssueTypes == null) {
                return null;
            }

            HashMap<String, HashMap<String, List<String>>> selectedTemplateIssueTypes = gson.fromJson(templateIssueTypes, new TypeToken<HashMap<String, HashMap<String, List<String>>>>(){}.getType());

            return selectedTemplateIssueTypes;

        } catch (Exception e) {
            logger.error("Cannot found the template issue types selected access.");
            return null;
        }
    }

    /**
     * Returns a map from project key to enable-all flag, parsed as an untyped HashMap. Returns
     * null when the property is unset or cannot be read.
     */
    public HashMap<String, String> getProjectsEnableAll() {

        try {
            PropertySet properties = getPropertySet(PropertyObject.ENABLE_ALL_CONDITIONS_SELECTED);
            String enableAllConditionsProjects = properties.getText(PropertyObject.ENABLE_ALL_CONDITIONS_SELECTED.getName());

            if (enableAllConditionsProjects == null) {
                return null;
            }

            HashMap<String, String> selectedEnableAllConditionsProjects = gson.fromJson(enableAllConditionsProjects, HashMap.class);
            return selectedEnableAllConditionsProjects;

        } catch (Exception e) {
            logger.error("Cannot get information for all enable all configuration.", e);
            return null;
        }
    }

    /**
     * Builds the ordered union of project keys from the three maps: roles first, then groups, then
     * issue types, skipping keys already added and any null map. Example: roles {A, B} and groups
     * {B, C} give A, B, C, with the order inside each map following HashMap iteration. Never
     * returns null; when all three maps are null the list is empty.
     */
    private List<String> getAllProjectsFromConfig(HashMap<String, List<String>> mapProjectRoles, HashMap<String, List<String>> mapProjectGroups, HashMap<String, List<String>> mapProjectIssueTypes) {
        List<String> projects = new ArrayList<String>();

        if (mapProjectRoles != null) {
            for (Iterator<Map.Entry<String, List<String>>> it = mapProjectRoles.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry pairs = (Map.Entry) it.next();

                if (!projects.contains(pairs.getKey())) {
                    projects.add((String) pairs.getKey());
                }

            }
        }
        if (mapProjectGroups != null) {
            for (Iterator<Map.Entry<String, List<String>>> it = mapProjectGroups.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry pairs = (Map.Entry) it.next();
                if (!projects.contains(pairs.getKey())) {
                    projects.add((String) pairs.getKey());
                }
            }
        }
        if (mapProjectIssueTypes != null) {
            for (Iterator<Map.Entry<String, List<String>>> it = mapProjectIssueTypes.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry pairs = (Map.Entry) it.next();
                if (!projects.contains(pairs.getKey())) {
                    projects.add((String) pairs.getKey());
                }
            }
        }
        return projects;
    }

    /**
     * Opens the OFBiz-backed property set of the default delegator, taking the entity name and ID
     * from the given PropertyObject; callers then read the value stored under that same name.
     */
    public PropertySet getPropertySet(PropertyObject propertyObject) {
        HashMap<String, Object> ofbizArgs = new HashMap<String, Object>();
        ofbizArgs.put("delegator.name", "default");
        ofbizArgs.put("entityName", propertyObject.getName());
        ofbizArgs.put("entityId", propertyObject.getId());
        PropertySet propertySet = PropertySetManager.getInstance("ofbiz", ofbizArgs);

        return propertySet;
    }

    /**
     * Reads a JSON object stored as text under the object's name and parses it as an untyped
     * HashMap from project key to a list of IDs or names. Returns null when the property is unset
     * or on any error, which is logged.
     */
    public HashMap<String, List<String>> getProperties(PropertyObject propertyObject) {

        try {
            PropertySet propertySet = getPropertySet(propertyObject);
            String propertiesObjectName = propertySet.getText(propertyObject.getName());

            if (propertiesObjectName == null) {
                return null;
            }

            HashMap<String, List<String>> propertiesObject = gson.fromJson(propertiesObjectName, HashMap.class);
            return propertiesObject;

        } catch (Exception e) {
            logger.error(String.format("Cannot found the %s property object.", propertyObject.getName()), e);
            return null;
        }
    }
}
