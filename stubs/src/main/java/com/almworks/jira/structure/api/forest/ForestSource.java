/*
 * Gives the latest forest version.
 */
package com.almworks.jira.structure.api.forest;

/** Stand-in for Structure's ForestSource: where the latest version of a forest comes from. */
public interface ForestSource {

	VersionedForest getLatest();
}
