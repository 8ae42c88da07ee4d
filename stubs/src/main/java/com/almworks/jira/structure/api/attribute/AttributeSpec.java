/*
 * An attribute is named by its id string alone.
 */
package com.almworks.jira.structure.api.attribute;

/** Stand-in for Structure's AttributeSpec: names an attribute whose values are of type T. */
public class AttributeSpec<T> {

	private final String id;

	public AttributeSpec(String id) {
		this.id = id;
	}

	public String getId() { return id; }
}
