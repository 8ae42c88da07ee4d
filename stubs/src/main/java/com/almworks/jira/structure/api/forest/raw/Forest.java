/*
 * The row list and depth array passed in are kept as they are, not copied, in parallel order.
 */
package com.almworks.jira.structure.api.forest.raw;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;

/** Stand-in for Structure's Forest: rows in tree order, each with its depth (0 at the top). */
public class Forest {

	private final LongArray rows;

	private final int[] depths;

	public Forest(LongArray rows, int[] depths) {
		this.rows = rows;
		this.depths = depths;
	}

	public int size() { return rows.size(); }

	public long getRow(int index) { return rows.get(index); }

	public int getDepth(int index) { return depths[index]; }

	public LongList getRows() { return rows; }
}
