package com.atlassian.plugin;

/** Stand-in for the plug-in framework's Plugin: an installed plug-in with its key and version. */
public class Plugin {

    private final String key;
    private final PluginInformation information = new PluginInformation();

    public Plugin(String key, String version) {
        this.key = key;
        information.setVersion(version);
    }

    public String getKey() {
        return key;
    }

    public PluginInformation getPluginInformation() {
        return information;
    }
}
