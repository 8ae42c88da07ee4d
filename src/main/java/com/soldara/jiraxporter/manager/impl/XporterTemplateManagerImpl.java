package com.soldara.jiraxporter.manager.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.manager.TemplateManager;
import com.soldara.jiraxporter.utils.TemplateScopes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implements methods to manage xporter templates
 */
public class XporterTemplateManagerImpl implements TemplateManager
{
	private static final Logger logger = Logger.getLogger(XporterTemplateManagerImpl.class);

	final XporterTemplateAOService xporterTemplateAOService;

	public XporterTemplateManagerImpl(final XporterTemplateAOService xporterTemplateAOService)
	{
		this.xporterTemplateAOService = xporterTemplateAOService;
	}

	/**
	 * Get all XporterTemplate
	 *
	 * @return all stored templates
	 */
	@Override
	public List<XporterTemplate> getAll()
	{
		return xporterTemplateAOService.getAll();
	}

	/**
	 * Get all XporterTemplate by scope
	 *
	 * @param scope scope the templates must have enabled
	 * @return the templates with the scope enabled or without scopes set
	 */
	@Override
	public List<XporterTemplate> getAllbyScope(final TemplateScopes scope)
	{
		// Result keeps the stored order of getAll().
		List<XporterTemplate> result = new ArrayList<XporterTemplate>();
		final List<XporterTemplate> allTempaltes = xporterTemplateAOService.getAll();
		for (final XporterTemplate xporterTemplate : allTempaltes)
		{
			// Scopes are stored as a JSON object of scope id to boolean. A null or empty string
			// parses to null, so the template is kept for every scope. Parse errors propagate
			// here.
			final Map<String, Boolean> currentScopes = new Gson().fromJson(xporterTemplate.getScopes(), new TypeToken<HashMap<String, Boolean>>()
			{
			}.getType());

			// A scope id missing from the map counts as not enabled.
			if (currentScopes != null && !Boolean.TRUE.equals(currentScopes.get(scope.getId())))
			{
				continue;
			}
			result.add(xporterTemplate);
		}
		return result;
	}


	/**
	 * Get a list of templates depending on the scope
	 *
	 * @param templateIds - list of templates ids
	 * @param scope   - Scope of template
	 * @return a list of templates that have the chosen scope
	 */
	@Override
	public List<XporterTemplate> getTemplateById(final List<Integer> templateIds, final TemplateScopes scope)
	{
		// Result order follows templateIds.
		List<XporterTemplate> result = new ArrayList<XporterTemplate>();
		List<XporterTemplate> tempResult = new ArrayList<XporterTemplate>();

		for (final Integer templateID : templateIds)
		{
			final XporterTemplate xTemplate = xporterTemplateAOService.getByID(templateID);
			// Ids with no stored template are logged and skipped, so the result can be shorter
			// than templateIds.
			if (null == xTemplate)
			{
				logger.error("Xporter Template null with id: " + templateID);
				continue;
			}
			tempResult.add(xporterTemplateAOService.getByID(templateID.intValue()));
		}

		if (!tempResult.isEmpty())
		{
			for (final XporterTemplate xporterTemplate : tempResult)
			{
				Map<String, Boolean> currentScopes = null;
				if (xporterTemplate.getScopes() != null && !xporterTemplate.getScopes().isEmpty())
				{
					// Unparsable scopes JSON is logged and treated like no scopes, so that
					// template is kept.
					try
					{
						currentScopes = new Gson().fromJson(xporterTemplate.getScopes(), new TypeToken<HashMap<String, Boolean>>()
						{
						}.getType());
					}
					catch (Exception e)
					{
						logger.error("Unable to get Scopes from tempalte.", e);
					}
				}
				// Same rule as getAllbyScope: an absent scope id counts as not enabled.
				if (currentScopes != null && !Boolean.TRUE.equals(currentScopes.get(scope.getId())))
				{
					continue;
				}
				result.add(xporterTemplate);
			}
		}

		return result;
	}

	/**
	 * Get a single template by its ID
	 *
	 * @param templateId templates ID
	 * @return XporterTemplate, or null if non existing
	 */
	@Override
	public XporterTemplate getById(final Integer templateId)
	{
		return xporterTemplateAOService.getByID(templateId);
	}
}
