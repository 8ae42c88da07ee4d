package com.atlassian.jira.issue.fields.layout.field;

/**
 * Stand-in for Jira's field layout item (the stand-in has a single default layout).
 */
public class FieldLayoutItemImpl implements FieldLayoutItem {

	/** Builds a default layout item. */
	public static class Builder {

		/**
		 * Builds an empty item, unlike Jira's builder, which also takes the field and its
		 * settings.
		 */
		public FieldLayoutItemImpl build() {
			return new FieldLayoutItemImpl();
		}
	}
}
