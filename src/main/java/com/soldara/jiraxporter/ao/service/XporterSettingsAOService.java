/*
 * Declares storage operations for settings held as key and value pairs: lookup by key, listing,
 * create, delete and update.
 */
package com.soldara.jiraxporter.ao.service;

import com.soldara.jiraxporter.ao.entity.XporterSetting;

import java.util.List;

public interface XporterSettingsAOService {

	public XporterSetting getByKey(String key);
	
	public List<XporterSetting> getAll();
	
	public XporterSetting create(String key, String value);
	
	public void delete(XporterSetting xporterSettings);
	
	public XporterSetting update(Integer id, String key, String value);

}
