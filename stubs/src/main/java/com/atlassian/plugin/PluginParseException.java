package com.atlassian.plugin;

/** Stand-in for the plug-in framework's PluginParseException: a module's configuration is wrong. */
public class PluginParseException extends RuntimeException {
}
