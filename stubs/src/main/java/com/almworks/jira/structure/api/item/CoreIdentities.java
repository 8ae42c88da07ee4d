/*
 * Each test compares the item type with the prefix in is() followed by the type name.
 */
package com.almworks.jira.structure.api.item;

/** Stand-in for Structure's CoreIdentities: tests of an item's type. */
public final class CoreIdentities {

	private CoreIdentities() {
	}

	private static boolean is(ItemIdentity item, String type) {
		return ("com.almworks.jira.structure:type-" + type).equals(item.getItemType());
	}

	public static boolean isIssue(ItemIdentity item) { return is(item, "issue"); }

	public static boolean isGenerator(ItemIdentity item) { return is(item, "generator"); }

	public static boolean isLoopMarker(ItemIdentity item) { return is(item, "loop-marker"); }

	public static boolean isComponent(ItemIdentity item) { return is(item, "component"); }

	public static boolean isProject(ItemIdentity item) { return is(item, "project"); }

	public static boolean isStructure(ItemIdentity item) { return is(item, "structure"); }

	public static boolean isVersion(ItemIdentity item) { return is(item, "version"); }
}
