/*
 * Joins each markup kind with the place its content comes from in a single constant.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils;

/**
 * Source of an html, wiki or durationformat mapping: a field or a %{...} script.
 */
public enum MarkupType {
	Html_Field, Html_Javascript, Wiki_Field, Wiki_Javascript, DurationFormat_Javascript
}
