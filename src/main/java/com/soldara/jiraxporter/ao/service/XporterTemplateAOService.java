/*
 * Declares the persistence operations for templates: lookups by id, name, file name and file id,
 * existence checks by name and file name, creation, and separate updates for the main fields, the
 * scope map and the used mappings list.
 */
package com.soldara.jiraxporter.ao.service;

import com.soldara.jiraxporter.ao.entity.XporterTemplate;

import java.util.List;
import java.util.Map;

/**
 * Class to manage the queries to Xporter Template entity  
 *
 */
public interface XporterTemplateAOService {

	public XporterTemplate getByID(int id);
	public XporterTemplate getByName(String name);
	public List<XporterTemplate> getAll();
	public XporterTemplate create(String name, String description,
			String fileName, String fileID, Map<String, Boolean> locations, List<String> usedMappings);

	public void delete(XporterTemplate xporterTemplate);

	public XporterTemplate update(int id, String name, String description,
			String fileName, String fileID, List<String> usedMappings);

	/**
	 * Scopes are given as a boolean per location and are written as a whole map.
	 */
	public XporterTemplate editScopes(int id, Map<String, Boolean> locations);

	XporterTemplate updateUsedMappings(int id, List<String> usedMappings);

	public XporterTemplate getByFileName(String filename);

	XporterTemplate getByFileUid(String fileUid);

	boolean exists(String templateName);
	boolean existsFile(String fileName);


}
