package com.atlassian.jira.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Jira's ComponentAccessor: a registry of the in-memory host services
 * that the stand-in host fills at its start.
 */
public final class ComponentAccessor {

    private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<>();

    private ComponentAccessor() {
    }

    /** Stand-in only: the host registers a service under its type. */
    public static <T> void register(Class<T> type, T component) {
        COMPONENTS.put(type, component);
    }

    public static <T> T getComponent(Class<T> type) {
        Object found = COMPONENTS.get(type);
        if (found == null) {
            for (Object candidate : COMPONENTS.values()) {
                if (type.isInstance(candidate)) {
                    return type.cast(candidate);
                }
            }
        }
        return type.cast(found);
    }

    public static <T> T getComponentOfType(Class<T> type) {
        return getComponent(type);
    }

    public static <T> T getOSGiComponentInstanceOfType(Class<T> type) {
        return getComponent(type);
    }
}
