/*
 * Bundles the six services and the template properties that one document build needs, so
 * processors reach the resolver, user, resource, progress, format and duration services through
 * one object passed along. The constructor sets every field once, and each getter returns that
 * field as given. No argument is checked, so a null service only fails when a processor fetches it
 * and calls it.
 */
package com.soldara.jiraxporter.commons.document.builder.api.components;

import java.util.Map;

import com.soldara.jiraxporter.commons.document.builder.api.duration.DurationManager;
import com.soldara.jiraxporter.commons.document.builder.api.format.DocumentFormatManager;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressManager;
import com.soldara.jiraxporter.commons.document.builder.api.resolver.JQLResolver;
import com.soldara.jiraxporter.commons.document.builder.api.resource.manager.ResourceManager;
import com.soldara.jiraxporter.commons.document.builder.api.user.manager.UserManager;

/**
 * Holds the services a <code>DocumentBuilder</code> uses while it builds one document.
 */
public class ComponentContainer {

    private final JQLResolver jqlResolver;
    private final UserManager userManager;
    private final ResourceManager resourceManager;
    private final ExportProgressManager exportProgressManager;
    /**
     * Stored by reference, not copied. The final keyword fixes which map is held, not its
     * contents, so a change made through getProperties is seen by every holder of this container.
     */
    private final Map<String, Object> properties;
    private final DocumentFormatManager documentFormatManager;
    private final DurationManager durationManager;

    public ComponentContainer(JQLResolver jqlResolver, UserManager userManager, ResourceManager resourceManager,
            ExportProgressManager exportProgressManager, Map<String, Object> properties,
            DocumentFormatManager documentFormatManager, DurationManager durationManager) {
        this.jqlResolver = jqlResolver;
        this.userManager = userManager;
        this.resourceManager = resourceManager;
        this.exportProgressManager = exportProgressManager;
        this.properties = properties;
        this.documentFormatManager = documentFormatManager;
        this.durationManager = durationManager;
    }

    public JQLResolver getJqlResolver() {
        return jqlResolver;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ExportProgressManager getExportProgressManager() {
        return exportProgressManager;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public DocumentFormatManager getDocumentFormatManager() {
        return documentFormatManager;
    }

    public DurationManager getDurationManager() {
        return durationManager;
    }
}
