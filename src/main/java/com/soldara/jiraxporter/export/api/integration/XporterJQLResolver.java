/*
 * Runs JQL searches for document export as the stored user, or with a null user when none was
 * given. It turns the hits into per-issue field maps, a total count or a list of keys. Each public
 * method parses and searches on its own with an unlimited pager, so every match is loaded at once.
 * Field maps are built only for the mappings the template uses inside JQLIssues[ iterations, so
 * unused fields are never computed.
 */
package com.soldara.jiraxporter.export.api.integration;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.resolver.JQLResolver;
import com.soldara.jiraxporter.mapping.XporterFieldRetriever;
import com.soldara.jiraxporter.mapping.XporterFieldRetrieverUtils;
import com.soldara.jiraxporter.utils.FieldMapper;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;
import com.soldara.jiraxporter.utils.XporterUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class XporterJQLResolver implements JQLResolver {
	private static final Logger LOGGER = Logger.getLogger(XporterJQLResolver.class);

	private final XporterDocGenParameters xporterDocGenParameters;
	// may be null; searches then run without a user
	private ApplicationUser user;
	/**
	 * Extra properties handed unchanged to FieldMapper for every issue.
	 */
	private Map<String,Object> properties;

	public XporterJQLResolver (ApplicationUser user, XporterDocGenParameters xporterDocGenParameters, Map<String,Object> properties) {
		this.user = user;
		this.xporterDocGenParameters = xporterDocGenParameters;
		this.properties = properties;
	}

	@Override
	public Map<String, Map<String, Object>> getIssuesMapping(String jqlQuery) {
		// LinkedHashMap keeps issues in search-result order, keyed by issue key.
		Map<String, Map<String, Object>> fields = new LinkedHashMap<String, Map<String, Object>>();

		SearchService ss = ComponentAccessor.getComponentOfType(SearchService.class);
		SearchResults searchResults;
		try {
			searchResults = ss.search(isEmptyUser() ? null : user , ss.parseQuery(isEmptyUser() ? null : user, jqlQuery).getQuery(), PagerFilter.getUnlimitedFilter());
		} catch (SearchException e) {
			LOGGER.error("unable to resolve jql query.", e);
			// A failed search returns null rather than an empty map, so callers must handle null
			// separately from no hits.
			return null;
		}

		LOGGER.debug("Query executed, will now iterate results");


		try {
			Map<String, XporterFieldRetriever.Mapper> fieldsRetriever = XporterFieldRetriever.getFieldRetriever();
			List<String> usedMappings = XporterUtils.getTemplateUsedMappings(xporterDocGenParameters.getTemplate());
			// Narrows the template's mappings to those used under the JQLIssues[ prefix, which
			// limits field work to what the document shows.
			List<String> jqlUsedMappings = XporterFieldRetrieverUtils.getIterationMappings("JQLIssues[", usedMappings);
			int counter = 0;
			for (Issue issue : searchResults.getIssues()) {
				Map<String,Object> issueMap = FieldMapper.getDefaultMappings(issue, isEmptyUser() ? null : user, null, jqlUsedMappings, fieldsRetriever, xporterDocGenParameters, properties);
				// Every map records the total hit count and its own 1-based position, e.g. the
				// third of five issues gets BulkIssuesCount 5 and BulkIssueIndex 3.
				issueMap.put("BulkIssuesCount", searchResults.getIssues().size());
				counter++;
				issueMap.put("BulkIssueIndex", counter);				fields.put(issue.getKey(),issueMap);
			}
		}
		catch (XporterInterruptException e)
		{
			// An interrupted export discards the maps built so far and returns an empty map
			// instead of a partial one.
			fields = new HashMap<String, Map<String, Object>>();
		}
		return fields;
	}

	@Override
	public int count(String jqlQuery) {

		SearchService ss = ComponentAccessor.getComponentOfType(SearchService.class);
		SearchResults searchResults;
		try {
			searchResults = ss.search(isEmptyUser() ? null : user , ss.parseQuery(isEmptyUser() ? null : user, jqlQuery).getQuery(), PagerFilter.getUnlimitedFilter());
		} catch (SearchException e) {
			LOGGER.error("unable to resolve jql query.", e);
			return 0;
		}

		// A failed search counts as zero; otherwise the search's reported total is returned.
		return searchResults.getTotal();
	}

	/**
	 * Returns a Boolean wrapper that is true when the resolver was built without a user.
	 */
	public Boolean isEmptyUser(){
		return (null == user);
	}

	public List<String> getIssuesKeys(String jqlQuery) {
		List<String> result = new LinkedList<String>();
		SearchService ss = ComponentAccessor.getComponentOfType(SearchService.class);
		SearchResults searchResults;
		try {
			searchResults = ss.search(isEmptyUser() ? null : user , ss.parseQuery(isEmptyUser() ? null : user, jqlQuery).getQuery(), PagerFilter.getUnlimitedFilter());
			for (Issue issue : searchResults.getIssues()) {
				result.add(issue.getKey());
			}
			
		} catch (SearchException e) {
			// The exception comes from the search itself, before any key is added, so a failed
			// search returns an empty list.
			LOGGER.error("unable to resolve jql query.", e);
			//Return empty result
		}
		return result;
	}

}
