package com.atlassian.event.api;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import com.atlassian.plugin.event.PluginEventListener;

/**
 * Stand-in for the atlassian-event EventPublisher: registered listeners get each published event in their
 * {@code @PluginEventListener} methods whose one parameter takes it.
 */
public class EventPublisher {

    private static final Logger LOGGER = Logger.getLogger(EventPublisher.class);

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void register(Object listener) {
        listeners.add(listener);
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    /** A listener that fails is logged; the others still get the event. */
    public void publish(Object event) {
        // Atlassian-event's default handler looks for @EventListener methods; this stub calls only
        // public @PluginEventListener methods, one by one, in the publishing thread.
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(PluginEventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        LOGGER.error("Event listener " + method + " failed", e);
                    }
                }
            }
        }
    }
}
