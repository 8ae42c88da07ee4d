package com.atlassian.plugin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** Stand-in for the plug-in framework's PluginAccessor: the plug-ins and module descriptors the host has put in. */
public class PluginAccessor {

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Object> moduleDescriptors = new CopyOnWriteArrayList<>();

    /** Stand-in only: the host installs (and so enables) a plug-in. */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getKey(), plugin);
    }

    /** Stand-in only: the host adds an enabled module descriptor. */
    public void addModuleDescriptor(Object descriptor) {
        moduleDescriptors.add(descriptor);
    }

    /** The plug-in with that key, or null when it is not installed. */
    public Plugin getPlugin(String key) {
        return plugins.get(key);
    }

    public boolean isPluginEnabled(String key) {
        return plugins.containsKey(key);
    }

    public <D> List<D> getEnabledModuleDescriptorsByClass(Class<D> type) {
        return moduleDescriptors.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }
}
