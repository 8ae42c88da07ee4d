/*
 * Holds a row id and its item, nothing more.
 */
package com.almworks.jira.structure.api.row;

import com.almworks.jira.structure.api.item.ItemIdentity;

/** Stand-in for Structure's StructureRow: a row and the item it shows. */
public class StructureRow {

	private final long rowId;

	private final ItemIdentity itemId;

	public StructureRow(long rowId, ItemIdentity itemId) {
		this.rowId = rowId;
		this.itemId = itemId;
	}

	public long getRowId() { return rowId; }

	public ItemIdentity getItemId() { return itemId; }
}
