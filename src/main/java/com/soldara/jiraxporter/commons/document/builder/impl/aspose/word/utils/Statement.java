/*
 * Tags each processing node with one kind, which mixes document structure such as tables, rows,
 * cells and paragraphs with template statements and mappings.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils;

/**
 * Kind of item a processing node stands for: document parts, block statements and inline mappings.
 */
public enum Statement {
	Table, Row, Cell, Shape, Chart, ForIssues, For, If, IfForFilter, Paragraph, SameLineExpression, End, Field, Set, Images, Image, ImageUrl, HyperLink, Markups, Markup, Javascript
}
