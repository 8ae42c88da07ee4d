/*
 * Lists the three orderings an images mapping can request, None among them.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils;

/**
 * Order of the images of an images mapping (|sortby=name or |sortby=date).
 */
public enum SortBy {
	None, Name, Date
}
