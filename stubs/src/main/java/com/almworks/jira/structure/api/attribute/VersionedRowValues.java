/*
 * Values are kept per row and attribute; get gives null where nothing was put.
 */
package com.almworks.jira.structure.api.attribute;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Structure's VersionedRowValues: attribute values by row. */
public class VersionedRowValues {

	private final Map<Long, Map<AttributeSpec<?>, Object>> values = new HashMap<>();

	/** Stand-in only: what the attribute service filled in. */
	public void put(long rowId, AttributeSpec<?> attribute, Object value) {
		values.computeIfAbsent(rowId, row -> new HashMap<>()).put(attribute, value);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(long rowId, AttributeSpec<T> attribute) {
		return (T) values.getOrDefault(rowId, new HashMap<>()).get(attribute);
	}
}
