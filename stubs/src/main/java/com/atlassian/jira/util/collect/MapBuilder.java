package com.atlassian.jira.util.collect;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Jira's MapBuilder.
 */
public class MapBuilder<K, V> {

	private final Map<K, V> map = new HashMap<>();

	public static <K, V> MapBuilder<K, V> newBuilder(K key, V value) {
		MapBuilder<K, V> builder = new MapBuilder<>();
		builder.map.put(key, value);
		return builder;
	}

	public Map<K, V> toMutableMap() {
		return new HashMap<>(map);
	}
}
