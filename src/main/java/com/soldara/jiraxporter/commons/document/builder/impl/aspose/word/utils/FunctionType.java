/*
 * Lists the functions a field mapping can carry, so that each mapping resolves to exactly one
 * constant.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils;

/**
 * Function applied to a field mapping, such as ${dateformat("..."):Field}; None is a plain field.
 */
public enum FunctionType {
	None, JqlIssueField, JqlCount, DateFormat, DurationFormat, NumberFormat, Wiki, Html, FullName, EmailAddress, Escape
}
