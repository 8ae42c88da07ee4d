/*
 * Sorts the value part of a set mapping into one of four kinds.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils;

/**
 * Kind of value given to ${set(var, value)}: a number, a quoted text, a field or a %{...} script.
 */
public enum SetType {
	Value, String, Field, Javascript
}
