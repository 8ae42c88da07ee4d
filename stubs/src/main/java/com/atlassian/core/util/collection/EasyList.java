package com.atlassian.core.util.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for atlassian-core's EasyList: a mutable list of the given elements.
 */
public class EasyList {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List build(Object... elements) {
		return new ArrayList(Arrays.asList(elements));
	}
}
