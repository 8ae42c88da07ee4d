/*
 * Declares template lookups: all templates, by scope, by a single id, or by a list of ids filtered
 * by scope.
 */
package com.soldara.jiraxporter.manager;

import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.utils.TemplateScopes;

import java.util.List;

public interface TemplateManager
{
	public List<XporterTemplate> getAll();
	
	public List<XporterTemplate> getAllbyScope(TemplateScopes scope);
	
	public XporterTemplate getById(Integer templateId);
	
	public List<XporterTemplate> getTemplateById(List<Integer> collect, TemplateScopes scope);
}
