/*
 * Static gateway to the Structure plugin API. Each public method first gets the
 * StructureComponents from getStructureComponents, which checks that the plugin is enabled and its
 * API class is loadable, then caches the instance in a static field. When the plugin is missing or
 * most calls fail, the methods return null instead of throwing, so callers must handle null
 * results.
 */
package com.soldara.jiraxporter.integration.structure;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructureComponents;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.attribute.VersionedRowValues;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.row.StructureRow;
import com.atlassian.jira.component.ComponentAccessor;
import com.google.gson.Gson;

import java.util.List;

public class StructureAccessor {

  /**
   * Shared by all callers and set lazily. The presence check still runs on every call, so a
   * disabled plugin yields null even after the instance is cached.
   */
  private static StructureComponents structureComponents;

  public static boolean isStructurePresent() {
    if (!ComponentAccessor.getPluginAccessor().isPluginEnabled("com.almworks.jira.structure")) {
      return false;
    }
    try {
      // Confirms that the API class is visible to this class loader, not only that the plugin is
      // enabled.
      Class.forName("com.almworks.jira.structure.api.StructureComponents");
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  private static StructureComponents getStructureComponents() {
    if (!isStructurePresent()) {
      return null;
    }
    if (null != structureComponents) {
      return structureComponents;
    }
    try {
      // If this throws, the field stays unset and the next call tries again.
      structureComponents = ComponentAccessor.getOSGiComponentInstanceOfType(StructureComponents.class);
    } catch (Exception e) {
      return null;
    }
    return structureComponents;
  }

  public static ForestAccessor getForest(String forestSpecJSON) {
    StructureComponents structureComponents = getStructureComponents();
    if (null == structureComponents) {
      return null;
    }
    try {

      // Malformed JSON or an invalid spec throws, and the catch below turns that into null.
      RestForestSpec rfs = new Gson().fromJson(forestSpecJSON, RestForestSpec.class);

      ForestSpec fs = ForestSpec.fromRest(rfs);

      // The ForestAccessor constructor calls getStructureName, which resolves the components again
      // from the cache.
      return new ForestAccessor(structureComponents.getForestService().getForestSource(fs), fs);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Returns null when Structure is unavailable; unlike the other lookups here, exceptions from the
   * resolver propagate to the caller.
   */
  public static <T> T resolveItem(ItemIdentity itemId, Class<T> itemClass) {
    ItemResolver itemResolver = getItemResolver();
    if (null == itemResolver) {
      return null;
    }
    return itemResolver.resolveItem(itemId, itemClass);
  }

  private static ItemResolver getItemResolver() {
    StructureComponents structureComponents = getStructureComponents();
    if (null == structureComponents) {
      return null;
    }
    return structureComponents.getItemResolver();
  }

  /**
   * A failed row lookup returns null instead of throwing.
   */
  public static StructureRow getStructureRow(long rowId) {
    StructureComponents structureComponents = getStructureComponents();
    if (null == structureComponents) {
      return null;
    }
    try {
      return structureComponents.getRowManager().getRow(rowId);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Fetches the requested attributes for all given rows in one call; returns null if Structure is
   * unavailable or the call fails.
   */
  public static VersionedRowValues getAttributeValues(ForestSpec forestSpec, LongList rows, List<AttributeSpec<?>> attributeSet) {
    StructureAttributeService structureAttributeService = getAttributeService();
    if (null == structureAttributeService) {
      return null;
    }
    try {
      return structureAttributeService.getAttributeValues(forestSpec, rows, attributeSet);
    } catch (Exception e) {
      return null;
    }
  }

  private static StructureAttributeService getAttributeService() {
    StructureComponents structureComponents = getStructureComponents();
    if (null == structureComponents) {
      return null;
    }
    return structureComponents.getAttributeService();
  }

  /**
   * There is no try here, so errors from getDisplayName reach the caller; for ForestAccessor, that
   * is its constructor.
   */
  public static String getStructureName(ForestSpec forestSpec) {
    StructureComponents structureComponents = getStructureComponents();
    if (null == structureComponents) {
      return null;
    }
    return structureComponents.getForestService().getDisplayName(forestSpec);
  }

}
