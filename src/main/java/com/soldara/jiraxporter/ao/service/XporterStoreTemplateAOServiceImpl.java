/*
 * Records stored template files as XporterStoreTemplate rows, each holding a file id and a
 * template type, through Active Objects. create inserts, saves and flushes a row; getByFileId and
 * delete both query by FILE_ID and act on the first match only.
 */
package com.soldara.jiraxporter.ao.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.soldara.jiraxporter.ao.entity.XporterStoreTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.java.ao.Query;

/**
 * Class to manage the queries to Xporter Store Template entity
 *
 */
public class XporterStoreTemplateAOServiceImpl implements XporterStoreTemplateAOService {

	private final ActiveObjects ao;
	private final UserManager userManager;

	public XporterStoreTemplateAOServiceImpl(ActiveObjects ao,UserManager userManager) {
		this.ao = Preconditions.checkNotNull(ao);
		// Both dependencies are checked at construction, which throws a NullPointerException for a
		// missing one.
		this.userManager = Preconditions.checkNotNull(userManager);
	}

    @Override
	public List<XporterStoreTemplate> getAll() {
		ArrayList<XporterStoreTemplate> storeTemplates = Lists.newArrayList(ao
				.find(XporterStoreTemplate.class));
		return storeTemplates;
	}

    @Override
	public XporterStoreTemplate create(String fileID, String type) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("FILE_ID", fileID);
        map.put("TYPE_TEMPLATE", type);
		XporterStoreTemplate storeTemplate = ao.create(
				XporterStoreTemplate.class, map);
		storeTemplate.save();
		ao.flushAll();
		return storeTemplate;
	}

    @Override
	public XporterStoreTemplate getByFileId(String fileId) {
		XporterStoreTemplate[] storeTemplates = ao.find(XporterStoreTemplate.class,
                Query.select().where("FILE_ID = ?", fileId));
		if (storeTemplates != null ) {
            if (storeTemplates.length > 0) {
            	return storeTemplates[0];
            }
        }
		return null;
	}

    @Override
	public void delete(String fileId) {
		XporterStoreTemplate[] storeTemplate = ao.find(XporterStoreTemplate.class,
                Query.select().where("FILE_ID = ?", fileId));
		// Only the first row with this file id is deleted; further rows sharing it remain, and no
		// match does nothing.
		if (storeTemplate != null ) {
			if (storeTemplate.length > 0) {
				ao.delete(storeTemplate[0]);
        	}
		}
	}

	/**
	 * Returns the UserManager given to the constructor; none of this class's own queries use it.
	 */
	public UserManager getUserManager() {
		return userManager;
	}

}
