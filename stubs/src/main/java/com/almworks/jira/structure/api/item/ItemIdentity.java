/*
 * Holds a type string and an id string, both as passed.
 */
package com.almworks.jira.structure.api.item;

/** Stand-in for Structure's ItemIdentity: an item type and the item's id (an issue key for issues). */
public class ItemIdentity {

	private final String itemType;

	private final String id;

	public ItemIdentity(String itemType, String id) {
		this.itemType = itemType;
		this.id = id;
	}

	public String getItemType() { return itemType; }

	public String getId() { return id; }
}
