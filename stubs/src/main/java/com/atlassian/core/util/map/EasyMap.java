package com.atlassian.core.util.map;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for atlassian-core's EasyMap: a mutable map of alternating keys and values.
 */
public class EasyMap {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map build(Object... keysAndValues) {
		Map map = new HashMap();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
