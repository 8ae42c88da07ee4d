package org.ofbiz.core.entity;

import java.util.HashMap;

/**
 * Stand-in for OfBiz's GenericValue: one row of an entity, as a map of field name to value.
 */
public class GenericValue extends HashMap<String, Object> {

	/**
	 * Unknown fields give null here, while OfBiz's get throws IllegalArgumentException for a field
	 * the entity does not define.
	 */
	public String getString(String field) {
		Object value = get(field);
		return value == null ? null : value.toString();
	}
}
