package com.soldara.jiraxporter.ao.service;

import com.soldara.jiraxporter.ao.entity.XporterStoreTemplate;

import java.util.List;

/**
 * Class to manage the queries to Xporter Store Template entity
 *
 */
public interface XporterStoreTemplateAOService {

	public List<XporterStoreTemplate> getAll();

	public XporterStoreTemplate create(String fileID, String type);

	/**
	 * Lookup and delete work by file id, and only the first matching row is used.
	 */
	XporterStoreTemplate getByFileId(String fileId);

	void delete(String fileId);
}
