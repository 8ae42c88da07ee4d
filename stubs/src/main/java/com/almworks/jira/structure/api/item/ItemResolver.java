package com.almworks.jira.structure.api.item;

/** Stand-in for Structure's ItemResolver: the object an item stands for. */
public interface ItemResolver {

	<T> T resolveItem(ItemIdentity item, Class<T> itemClass);
}
