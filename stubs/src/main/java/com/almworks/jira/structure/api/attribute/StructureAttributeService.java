/*
 * One method, implemented by StructureComponents.
 */
package com.almworks.jira.structure.api.attribute;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.ForestSpec;

import java.util.List;

/** Stand-in for Structure's StructureAttributeService: attribute values of rows. */
public interface StructureAttributeService {

	VersionedRowValues getAttributeValues(ForestSpec spec, LongList rows, List<AttributeSpec<?>> attributes);
}
