/*
 * Answers all four services from one object, with every get...Service returning this, over
 * structures that Gson reads from JSON and keeps in memory. Only issue items resolve, through
 * Jira's IssueManager by their id string. A row of any other type resolves to null and gets only
 * its own name and description, as summary and description.
 */
package com.almworks.jira.structure.api;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.attribute.VersionedRowValues;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Structure plug-in's StructureComponents and its services: structures held in memory (read with
 * {@link #load}), each a list of rows in tree order; issue rows take their attributes from the Jira issue.
 */
public class StructureComponents implements ForestService, ItemResolver, RowManager, StructureAttributeService {

	private List<Structure> structures = new ArrayList<>();

	/** Reads the "structure" object of the data file. */
	public static StructureComponents load(JsonElement json) {
		return new Gson().fromJson(json, StructureComponents.class);
	}

	public ForestService getForestService() { return this; }

	public ItemResolver getItemResolver() { return this; }

	public RowManager getRowManager() { return this; }

	public StructureAttributeService getAttributeService() { return this; }

	private Structure structure(ForestSpec spec) {
		return structures.stream().filter(s -> s.id == spec.getStructureId()).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("No structure " + spec.getStructureId()));
	}

	private Row row(long rowId) {
		return structures.stream().flatMap(s -> s.rows.stream()).filter(r -> r.id == rowId).findFirst().orElse(null);
	}

	public String getDisplayName(ForestSpec spec) {
		return structure(spec).name;
	}

	public ForestSource getForestSource(ForestSpec spec) {
		List<Row> rows = structure(spec).rows;
		LongArray ids = new LongArray();
		int[] depths = new int[rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			ids.add(rows.get(i).id);
			depths[i] = rows.get(i).depth;
		}
		Forest forest = new Forest(ids, depths);
		// A fixed forest: getLatest always returns this same one.
		return () -> () -> forest;
	}

	public StructureRow getRow(long rowId) {
		Row row = row(rowId);
		return row == null ? null : new StructureRow(rowId, new ItemIdentity(row.type, row.item));
	}

	public <T> T resolveItem(ItemIdentity item, Class<T> itemClass) {
		Object resolved = CoreIdentities.isIssue(item) ? ComponentAccessor.getComponent(IssueManager.class).getIssueObject(item.getId()) : null;
		return itemClass.isInstance(resolved) ? itemClass.cast(resolved) : null;
	}

	/** Issue rows: id, key, summary, description and browse URL of the issue; other rows: their name and description. */
	public VersionedRowValues getAttributeValues(ForestSpec spec, LongList rows, List<AttributeSpec<?>> attributes) {
		VersionedRowValues values = new VersionedRowValues();
		for (int i = 0; i < rows.size(); i++) {
			long rowId = rows.get(i);
			Row row = row(rowId);
			Issue issue = resolveItem(getRow(rowId).getItemId(), Issue.class);
			Map<AttributeSpec<?>, Object> known = new HashMap<>();
			if (issue != null) {
				known.put(CoreAttributeSpecs.ID, issue.getId());
				known.put(CoreAttributeSpecs.KEY, issue.getKey());
				known.put(CoreAttributeSpecs.SUMMARY, issue.getSummary());
				known.put(CoreAttributeSpecs.DESCRIPTION, issue.getDescription());
				known.put(CoreAttributeSpecs.URL, ComponentAccessor.getComponent(ApplicationProperties.class).getString("jira.baseurl")
						+ "/browse/" + issue.getKey());
			} else {
				known.put(CoreAttributeSpecs.SUMMARY, row.name);
				known.put(CoreAttributeSpecs.DESCRIPTION, row.description);
			}
			for (AttributeSpec<?> attribute : attributes) {
				values.put(rowId, attribute, known.get(attribute));
			}
		}
		return values;
	}

	/** A structure: its id, name and rows in tree order. */
	private static class Structure {
		long id;
		String name;
		List<Row> rows = new ArrayList<>();
	}

	/** A row: id, depth, item type and item (issue key, or any id), and for non-issue items a name and description. */
	private static class Row {
		long id;
		int depth;
		String type;
		String item;
		String name;
		String description;
	}
}
