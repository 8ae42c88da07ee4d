/*
 * Implemented by StructureComponents.
 */
package com.almworks.jira.structure.api.forest;

/** Stand-in for Structure's ForestService: a structure's forest and name. */
public interface ForestService {

	ForestSource getForestSource(ForestSpec spec);

	String getDisplayName(ForestSpec spec);
}
