package com.atlassian.fugue;

import com.google.common.base.Predicate;

/**
 * Stand-in for fugue's Iterables: the first element that satisfies a predicate.
 */
public final class Iterables {

	private Iterables() {
	}

	public static <T> Option<T> findFirst(Iterable<? extends T> elements, Predicate<? super T> predicate) {
		for (T element : elements) {
			if (predicate.apply(element)) {
				return Option.option(element);
			}
		}
		return Option.none();
	}
}
