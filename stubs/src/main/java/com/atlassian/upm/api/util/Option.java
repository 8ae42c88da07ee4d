package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

/** Stand-in for UPM's Option: a value that may be absent. */
public final class Option<T> {

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    /**
     * This is the only factory in this stub, so every Option is empty; UPM's Option can also hold
     * a value.
     */
    public static <T> Option<T> none() {
        return new Option<>(null);
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("none");
        }
        return value;
    }
}
