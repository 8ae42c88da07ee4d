/*
 * Holds only a structure id, taken from a RestForestSpec.
 */
package com.almworks.jira.structure.api.forest;

import com.almworks.jira.structure.api.rest.RestForestSpec;

/** Stand-in for Structure's ForestSpec: which structure's forest is meant. */
public class ForestSpec {

	private final long structureId;

	private ForestSpec(long structureId) {
		this.structureId = structureId;
	}

	public static ForestSpec fromRest(RestForestSpec rest) {
		return new ForestSpec(rest.structureId);
	}

	public long getStructureId() { return structureId; }
}
