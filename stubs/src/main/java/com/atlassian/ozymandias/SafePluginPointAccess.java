package com.atlassian.ozymandias;

import org.apache.log4j.Logger;

import com.google.common.base.Predicate;

/** Stand-in for ozymandias' SafePluginPointAccess: calls into plug-in code whose failures are logged, not thrown. */
public final class SafePluginPointAccess {

    private static final Logger LOGGER = Logger.getLogger(SafePluginPointAccess.class);

    private SafePluginPointAccess() {
    }

    /** A predicate that answers false where the given one throws. */
    public static <T> Predicate<T> safe(Predicate<T> predicate) {
        return input -> {
            try {
                return predicate.apply(input);
            } catch (RuntimeException | LinkageError e) {
                LOGGER.warn("A plug-in point failed", e);
                return false;
            }
        };
    }
}
