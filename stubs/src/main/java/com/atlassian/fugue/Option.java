package com.atlassian.fugue;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Stand-in for fugue's Option: a value that may be absent.
 */
public abstract class Option<A> implements Iterable<A> {

	private static final Option<Object> NONE = new Option<Object>(null) {
	};

	private final A value;

	private Option(A value) {
		this.value = value;
	}

	public static <A> Option<A> option(A value) {
		return value == null ? none() : new Option<A>(value) {
		};
	}

	@SuppressWarnings("unchecked")
	public static <A> Option<A> none() {
		return (Option<A>) NONE;
	}

	public A get() {
		if (value == null) {
			throw new NoSuchElementException();
		}
		return value;
	}

	public boolean isDefined() {
		return value != null;
	}

	public boolean isEmpty() {
		return value == null;
	}

	@Override
	public Iterator<A> iterator() {
		return value == null ? Collections.emptyIterator() : Collections.singleton(value).iterator();
	}
}
