/*
 * Reads the export administration data kept in the settings, template and server stores. Almost
 * every method is static and reaches the stores through StaticAccessor, so the context providers
 * call them without an instance. Only getEnableAllProjectsAndUsers uses the injected settings
 * service. Setting lookups share one pattern: fetch by key and return the value if present, else a
 * fallback. parseConnStrForView turns a server's JSON connection string and a file name into the
 * location shown to users.
 */
package com.soldara.jiraxporter.action;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldara.jiraxporter.ao.entity.XporterServer;
import com.soldara.jiraxporter.ao.entity.XporterSetting;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.ao.service.XporterServerAOService;
import com.soldara.jiraxporter.ao.service.XporterSettingsAOService;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.commons.document.builder.api.format.BulkExportBreakPagesOptions;
import com.soldara.jiraxporter.commons.document.builder.api.format.OutputFormatType;
import com.soldara.jiraxporter.commons.document.builder.api.format.ServerType;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.utils.TemplateScopes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Helper that reads the export administration settings, templates and servers.
 */
public class XporterAdmin {
    /**
     * Keys read from the JSON connection string of an FTP server.
     */
    private static final String HOST = "host";
    private static final String PATH = "path";
    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 8503688550248945334L;
    /** The log. */
    private static final Logger LOGGER = Logger.getLogger(XporterAdmin.class);
    /** Creating gson object */
    private static Gson gson = new Gson();
    /** The xporter settings service. */
    private XporterSettingsAOService xporterSettingsService;


    public XporterAdmin(XporterSettingsAOService xporterSettingsService){
        this.xporterSettingsService = xporterSettingsService;
    }

    /**
     * @return the template names from database
     */
    public static List<String> getTemplatesAsString() {

        // Names are added in the order getAll returns the templates, with no scope filtering.
        List<String> templateFiles = new ArrayList<String>();

        XporterTemplateAOService xporterTemplateAOService = StaticAccessor.getXporterTemplateAOService();

        List<XporterTemplate> allTempaltes = xporterTemplateAOService.getAll();

        for (XporterTemplate xporterTemplate : allTempaltes) {
            templateFiles.add(xporterTemplate.getName());
        }

        return templateFiles;

    }

    /**
     * @return the templates from database
     */
    public static List<XporterTemplate> getTemplates() {

        XporterTemplateAOService xporterTemplateAOService = StaticAccessor.getXporterTemplateAOService();
        List<XporterTemplate> allTemplates = xporterTemplateAOService.getAll();

        List<XporterTemplate> finalTemplates = new ArrayList<XporterTemplate>();
        // Gson returns null for a null scopes string, so templates without scopes fall into the
        // kept branch. A scope map is kept only when it holds exactly true for the workflow post
        // function scope id.
        for (XporterTemplate t : allTemplates) {
            Map<String, Boolean> currentScopes = new Gson().fromJson(t.getScopes(), new TypeToken<HashMap<String, Boolean>>() {
            }.getType());

            /* Keeping templates without scopes or with the workflow post functions scope */
            if (currentScopes == null || Boolean.TRUE.equals(currentScopes.get(TemplateScopes.WORKFLOW_POST_FUNCTIONS.getId()))){
                finalTemplates.add(t);
            }
        }

        return finalTemplates;
    }

    /**
     * Returns the stored default template value, or null when the setting or its value is missing.
     */
    public static String getDefaultTemplate() {
        XporterSetting currentSetting = StaticAccessor.getXporterSettingsAOService().getByKey("DEFAULT_TEMPLATE");
        if (currentSetting != null && currentSetting.getSettingValue() != null) {
            return currentSetting.getSettingValue();
        }
        return null;
    }

    /**
     * Same lookup as getDefaultTemplate, under the key spelled as written here.
     */
    public static String getDefaultOutputFormat() {
        XporterSetting currentSetting = StaticAccessor.getXporterSettingsAOService().getByKey("DEFAULT_OUTPUT_FORMATT");
        if (currentSetting != null && currentSetting.getSettingValue() != null) {
            return currentSetting.getSettingValue();
        }
        return null;
    }

    /**
     * Starts from an empty list, so any exception during lookup or parsing is logged and an empty
     * list is returned. A missing setting means every value from OutputFormatType.getValues() is
     * treated as selected. A stored value is read as a JSON array of format names.
     */
    public static List<String> getSelectedOutputFormatsAsString() {
        List<String> selectedOutputFormats = new ArrayList<String>();

        try {
            XporterSetting currentSetting = StaticAccessor.getXporterSettingsAOService().getByKey("OUTPUT_FORMAT_TYPES_SELECTED");
            if (currentSetting != null && currentSetting.getSettingValue() != null) {
                selectedOutputFormats = gson.fromJson(currentSetting.getSettingValue(), List.class);

            }
            else {
                selectedOutputFormats = OutputFormatType.getValues();
            }
        }
        catch (Exception e) {
            LOGGER.error("Cannot found the output formats types selected access.");
        }
        return selectedOutputFormats;
    }

    /**
     * Each stored name must match an OutputFormatType constant exactly. Enum valueOf throws
     * IllegalArgumentException for any other name, and that exception is not caught here.
     */
    public static List<OutputFormatType> getSelectedOutputFormats() {
        List<OutputFormatType> outputFormatTypes = new ArrayList<OutputFormatType>();

        for (String selectedOutputFormat : getSelectedOutputFormatsAsString()) {
            outputFormatTypes.add(OutputFormatType.valueOf(selectedOutputFormat));
        }

        return outputFormatTypes;
    }

    /**
     * Returns the stored text, or the string "false" when nothing is stored, never a boolean.
     */
    public String getEnableAllProjectsAndUsers() {
        XporterSetting currentSetting = xporterSettingsService.getByKey("ENABLE_ALL_PROJECTS_AND_USERS");
        if (currentSetting != null && currentSetting.getSettingValue() != null) {
            return currentSetting.getSettingValue();
        }
        return "false";
    }

    /**
     * Falls back to the value of the Default option when no break-pages setting is stored.
     */
    public static String loadBulkExportBreakPages() {
        String breakPages = null;
        XporterSetting currentSetting = StaticAccessor.getXporterSettingsAOService().getByKey("BULK_EXPORT_BREAK_PAGES");
        if (currentSetting != null && currentSetting.getSettingValue() != null) {
            breakPages = currentSetting.getSettingValue();
        }
        else {
            breakPages = BulkExportBreakPagesOptions.Default.getValue();
        }
        return breakPages;
    }

    /**
     * The DEFAULT_SERVER setting holds a server ID as decimal text. For example, "3" looks up
     * server 3 and returns its name. A missing setting or an unknown ID gives null. Text that is
     * not an integer makes Integer.parseInt throw NumberFormatException.
     */
    public static String getDefaultServerName() {
        XporterServerAOService xporterServerAOService = StaticAccessor.getXporterServerAOService();

        XporterSetting currentSetting = StaticAccessor.getXporterSettingsAOService().getByKey("DEFAULT_SERVER");
        if (currentSetting != null && currentSetting.getSettingValue() != null) {

            XporterServer server = xporterServerAOService.getByID(Integer.parseInt(currentSetting.getSettingValue()));
            if (server == null)
                return null;
            return server.getName();
        }
        return null;
    }

    public static List<XporterServer> getServers() {
        XporterServerAOService xporterServerAOService = StaticAccessor.getXporterServerAOService();
        List<XporterServer> allServers = xporterServerAOService.getAll();
        return allServers;
    }

    public static XporterServer getServerByName(String name) {
        XporterServerAOService xporterServerAOService = StaticAccessor.getXporterServerAOService();
        XporterServer server = xporterServerAOService.getByName(name);
        return server;
    }

    /**
     * A null server, or a type that is neither FTP nor Confluence, returns fileName unchanged.
     */
    public static String parseConnStrForView(XporterServer server, String fileName) {
        String fullPath = fileName;
        if (server != null) {
            Map<String, String> currentConnStrJson = new Gson().fromJson(server.getConnStr(), new TypeToken<HashMap<String, String>>() {
            }.getType());

            if (ServerType.FTP.getValue().equalsIgnoreCase(server.getType())) {
                if (!currentConnStrJson.get(HOST).startsWith("ftp://")) {
                    currentConnStrJson.put(HOST, "ftp://" + currentConnStrJson.get(HOST));
                }
                if (!currentConnStrJson.get(PATH).startsWith("/")) {
                    currentConnStrJson.put(PATH, "/" + currentConnStrJson.get(PATH));
                }
                if (!currentConnStrJson.get(PATH).endsWith("/")) {
                    currentConnStrJson.put(PATH, currentConnStrJson.get(PATH) + "/");
                }
                // Only a leading "/" of the name is dropped. Repeated slashes are collapsed in the
                // path part only, so the "//" after "ftp:" survives.
                String tempPath = currentConnStrJson.get(PATH) + fileName.replaceFirst("^/", "");
                fullPath = currentConnStrJson.get(HOST) + ":"
                        + currentConnStrJson.get("port") + tempPath.replaceAll("\\/{2,}", "/");
            }
            else if (ServerType.CONFLUENCE.getValue().equalsIgnoreCase(server.getType())) {
                // Each value is read from the connection JSON. An absent key is joined as the text
                // "null" by string concatenation.
                String confluenceName = currentConnStrJson.get("confluenceName");
                String spaceName = currentConnStrJson.get("spaceName");
                String pageName = currentConnStrJson.get("pageName");
                fullPath = confluenceName + "/" + spaceName + "/" + pageName;
            }
        }

        return fullPath;
    }
}
