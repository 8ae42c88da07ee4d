/*
 * Carries only the structureId field.
 */
package com.almworks.jira.structure.api.rest;

/** Stand-in for Structure's RestForestSpec: the forest asked for over REST, as JSON {"structureId": n}. */
public class RestForestSpec {

	public Long structureId;
}
