/*
 * Looks up rows by id.
 */
package com.almworks.jira.structure.api.row;

/** Stand-in for Structure's RowManager: rows by id. */
public interface RowManager {

	StructureRow getRow(long rowId);
}
