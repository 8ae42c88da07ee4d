/*
 * Five fixed specs, the ones StructureComponents fills for rows.
 */
package com.almworks.jira.structure.api.attribute;

/** Stand-in for Structure's CoreAttributeSpecs: the attributes every row has. */
public final class CoreAttributeSpecs {

	public static final AttributeSpec<Long> ID = new AttributeSpec<>("id");

	public static final AttributeSpec<String> KEY = new AttributeSpec<>("key");

	public static final AttributeSpec<String> SUMMARY = new AttributeSpec<>("summary");

	public static final AttributeSpec<String> DESCRIPTION = new AttributeSpec<>("description");

	public static final AttributeSpec<String> URL = new AttributeSpec<>("url");

	private CoreAttributeSpecs() {
	}
}
