package com.atlassian.plugin;

/** Stand-in for the plug-in framework's PluginInformation: a plug-in's version. */
public class PluginInformation {

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
