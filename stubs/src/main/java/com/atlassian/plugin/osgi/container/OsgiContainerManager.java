package com.atlassian.plugin.osgi.container;

import org.osgi.framework.Bundle;

/** Stand-in for the plug-in framework's OsgiContainerManager: the OSGi bundles installed. */
public interface OsgiContainerManager {

    Bundle[] getBundles();
}
