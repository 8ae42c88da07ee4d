/*
 * Builds template field mappings for issues. The issues come either as keys resolved through the
 * Jira issue manager or as issue objects passed in directly. Each issue becomes a map of field
 * values produced by FieldMapper.getDefaultMappings. Each call creates one FieldMapperCache and
 * shares it across all of its issues, together with the field retriever table. The user,
 * generation parameters and properties given to the constructor go into every one of those calls.
 * The two building methods return a single list keyed by the execution context name, while the
 * three-argument loadMapping instead merges new values into the rows of an existing result.
 */
package com.soldara.jiraxporter.mapping;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.XporterJIRAIssueMappingLoader;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.utils.FieldMapper;
import com.soldara.jiraxporter.utils.FieldMapperCache;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class is responsible of loading mappings
 */
public class XporterJIRAAPIMappingLoader implements XporterJIRAIssueMappingLoader
{
	private static final Logger LOGGER = Logger.getLogger(XporterJIRAAPIMappingLoader.class);

	private final ApplicationUser user;

	private final XporterDocGenParameters xporterDocGenParameters;

	private Map<String, Object> properties;

	private ProcessParameters processParams;

	/**
	 * The process parameters are used only to name the result key.
	 */
	public XporterJIRAAPIMappingLoader(final ApplicationUser user, XporterDocGenParameters xporterDocGenParameters, Map<String, Object> properties, ProcessParameters processParams)
	{
		this.user = user;
		this.xporterDocGenParameters = xporterDocGenParameters;
		this.properties = properties;
		this.processParams = processParams;
	}

	/**
	 * @param issueKeys keys of the issues to map
	 * @param usedMappings mappings used by the template
	 * @return A Map with the mappings for all the issues in the issueKeys list
	 */
	@Override
	public Map<String, List<Map<String, Object>>> loadMapping(final List<String> issueKeys, final List<String> usedMappings)
	{

		Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
		final IssueManager issueManager = ComponentAccessor.getIssueManager();
		final FieldMapperCache cache = new FieldMapperCache();
		try
		{
			final Map<String, XporterFieldRetriever.Mapper> fieldsRetriever = XporterFieldRetriever.getFieldRetriever();
			int counter = 0;
			final List<Map<String, Object>> issueList = new LinkedList<>();
			for (final String issueKey : issueKeys)
			{
				final Map<String, Object> issueMap =
					FieldMapper.getDefaultMappings(issueManager.getIssueObject(issueKey), this.user, cache, usedMappings,
                        fieldsRetriever, this.xporterDocGenParameters, this.properties);
				// Bulk fields are added only when there is more than one key. BulkIssueIndex is
				// zero-based in list order, so keys [A, B, C] give A a count of 3 and index 0, and
				// give C index 2.
				if (issueKeys.size() > 1)
				{
					issueMap.put("BulkIssuesCount", issueKeys.size());
					issueMap.put("BulkIssueIndex", counter++);
				}
				issueList.add(issueMap);
			}
			// With no keys, the list still receives one empty map, so the context key always holds
			// at least one row.
			if (issueList.size() == 0)
			{
				issueList.add(new HashMap<String, Object>());
			}
			// The result holds exactly one entry, keyed by the execution context's toString.
			result.put(this.processParams.getXporterExecutionContext().toString(), issueList);
		}
		catch (XporterInterruptException e)
		{
			// An interrupt discards any rows built so far and returns an empty map.
			result = new LinkedHashMap<>();
		}
		return result;
	}

	/**
	 * Merges freshly built values into an existing result. Only the list under the first key of
	 * result is read, so result must hold at least one entry; an empty map makes next() throw
	 * NoSuchElementException.
	 */
	@Override
	public void loadMapping(List<String> issueKeys, List<String> usedMappings, Map<String, List<Map<String, Object>>> result)
	{
		final IssueManager issueManager = ComponentAccessor.getIssueManager();
		final FieldMapperCache cache = new FieldMapperCache();
		try
		{
			final Map<String, XporterFieldRetriever.Mapper> fieldsRetriever = XporterFieldRetriever.getFieldRetriever();
			int counter = 0;
			for (final String issueKey : issueKeys)
			{
				final Map<String, Object> issueMap =
					FieldMapper.getDefaultMappings(issueManager.getIssueObject(issueKey), this.user, cache, usedMappings,
					                               fieldsRetriever, this.xporterDocGenParameters, this.properties);
				if (issueKeys.size() > 1)
				{
					issueMap.put("BulkIssuesCount", issueKeys.size());
					issueMap.put("BulkIssueIndex", counter++);
				}
				List<Map<String, Object>> list = result.get(result.keySet().iterator().next());
				for (Map<String, Object> mappings : list)
				{
					// A row whose Key equals the issue key takes every new value, overwriting old
					// ones. Only the first such row is updated, and a key with no matching row has
					// its values dropped.
					if (null != mappings.get("Key") && mappings.get("Key").equals(issueKey))
					{
						mappings.putAll(issueMap);
						break;
					}
					else if ("StructureForestRow".equals(issueKey))
					{
						// For the literal key StructureForestRow, the first row in the list,
						// unless its Key matched, gets only the keys it lacks or holds as null.
						// For example, the row {Summary: null, Status: x} merged with {Summary: s,
						// Status: y} becomes {Summary: s, Status: x}.
						for (String key : issueMap.keySet())
						{
							if (mappings.get(key) == null && issueMap.get(key) != null)
							{
								mappings.put(key, issueMap.get(key));
							}
						}
						break;
					}
				}
			}
		}
		catch (XporterInterruptException e)
		{
			// The interrupt is only logged; rows merged before it keep their new values.
			LOGGER.error("Xporter Interruption duting update mappings", e);
		}
	}

	/**
	 * Works like the two-argument loadMapping but takes issue objects, so no issue manager lookup
	 * is made. The bulk fields, the empty-row fallback and the interrupt handling are the same.
	 */
	public Map<String, List<Map<String, Object>>> loadIssuesMapping(List<Issue> issues, List<String> usedMappings)
	{
		Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
		final FieldMapperCache fieldMapperCache = new FieldMapperCache();
		try
		{
            final Map<String, XporterFieldRetriever.Mapper> fieldsRetriever = XporterFieldRetriever.getFieldRetriever();
			int counter = 0;
			final List<Map<String, Object>> issueList = new LinkedList<>();
			for (final Issue issue : issues)
			{
				final Map<String, Object> issueMap = FieldMapper.getDefaultMappings(issue, this.user, fieldMapperCache, usedMappings, fieldsRetriever, this.xporterDocGenParameters, this.properties);
				if (issues.size() > 1)
				{
					issueMap.put("BulkIssuesCount", issues.size());
					issueMap.put("BulkIssueIndex", counter++);
				}
				issueList.add(issueMap);
			}
			if (issueList.size() == 0)
			{
				issueList.add(new HashMap<String, Object>());
			}
			result.put(this.processParams.getXporterExecutionContext().toString(), issueList);
		}
		catch (XporterInterruptException e)
		{
			result = new LinkedHashMap<>();
		}
		return result;
	}
}
