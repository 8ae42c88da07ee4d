/*
 * Reads and writes key and value settings as XporterSetting rows through Active Objects. getByKey
 * returns the first row whose key matches, or null, and update either creates a new setting when
 * no id is given or changes only the value of an existing row.
 */
package com.soldara.jiraxporter.ao.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.soldara.jiraxporter.ao.entity.XporterSetting;

import java.util.HashMap;
import java.util.List;

import net.java.ao.Query;

/**
 * Class to manage the queries to Xporter Setting entity  
 *
 */
public class XporterSettingsAOServiceImpl implements XporterSettingsAOService {
    private final ActiveObjects ao;

    public XporterSettingsAOServiceImpl(ActiveObjects ao) {
        this.ao = Preconditions.checkNotNull(ao);
    }

	@Override
	public XporterSetting getByKey(String key) {
		XporterSetting xporterSettings[] = ao.find(XporterSetting.class, Query.select().where("SETTING_KEY = ? ", key));
		if (xporterSettings != null) {
		    if (xporterSettings.length >= 1) {
		        return xporterSettings[0];
		    }
		}
		return null;
	}

	@Override
	public List<XporterSetting> getAll() {
		return Lists.newArrayList(ao.find(XporterSetting.class));
	}

	@Override
	public XporterSetting create(String key, String value) {
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("SETTING_KEY", key);
		map.put("SETTING_VALUE", value);
		XporterSetting xporterSettings =ao.create(XporterSetting.class,map);
		xporterSettings.save();
		ao.flushAll();
		return xporterSettings;
	}

	@Override
	public void delete(XporterSetting xporterSettings) {
		ao.delete(xporterSettings);
	}

	@Override
	public XporterSetting update(Integer id, String key, String value) {
		// A null id turns the call into create(key, value), so update also serves to add a new
		// setting.
		if (id == null)
			return create(key, value);
		XporterSetting xporterSettings = ao.get(XporterSetting.class, id);
		if (xporterSettings == null)
			return xporterSettings;
		// Only the value is written; the key argument is not applied to an existing row.
		xporterSettings.setSettingValue(value);
		xporterSettings.save();
		ao.flushAll();
		return xporterSettings;
	}

}
