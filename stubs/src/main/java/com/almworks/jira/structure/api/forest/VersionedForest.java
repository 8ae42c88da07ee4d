/*
 * Gives the forest of one version.
 */
package com.almworks.jira.structure.api.forest;

import com.almworks.jira.structure.api.forest.raw.Forest;

/** Stand-in for Structure's VersionedForest: one version of a forest. */
public interface VersionedForest {

	Forest getForest();
}
