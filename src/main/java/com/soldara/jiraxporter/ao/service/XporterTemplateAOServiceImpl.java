/*
 * Manages template records as XporterTemplate rows through Active Objects. Scopes and the used
 * mappings list are stored as JSON strings written by Gson, and editScopes reads the scopes back
 * into a map to compare with the new one. create stamps the UserManager user name, while update
 * takes the name from the Jira authentication context; every write ends with save and flushAll.
 * Lookups return the first matching row or null, and getAll sorts by name ignoring case.
 */
package com.soldara.jiraxporter.ao.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

/**
 * Class to manage the queries to Xporter Template entity
 *
 */
public class XporterTemplateAOServiceImpl implements XporterTemplateAOService 
{
	private final ActiveObjects ao;
    private final UserManager userManager;



    public XporterTemplateAOServiceImpl(ActiveObjects ao, UserManager userManager ) {
        this.ao = Preconditions.checkNotNull(ao);
        this.userManager = Preconditions.checkNotNull(userManager);
    }

	@Override
	public List<XporterTemplate> getAll() {
		// The NAME order from the database is re-sorted by lowercase name, so Zeta, alpha, Beta
		// become alpha, Beta, Zeta; the stable sort keeps query order for case-only duplicates.
		ArrayList<XporterTemplate> templates = Lists.newArrayList(ao.find(XporterTemplate.class,Query.select().order("NAME ASC")));
		Collections.sort(templates, new CustomComparator());
		return templates;
	}

	/**
	 * @param name
	 * @param description
	 * @param fileName
	 * @param fileID
	 * @param locations
	 * @param usedMappings
	 * @return created XporterTemplate
	 */
	@Override
	public XporterTemplate create(String name, String description, String fileName,
			String fileID, Map<String, Boolean> locations, List<String> usedMappings) 
	{
		HashMap<String,Object> map = new HashMap<String,Object>();
		Gson gson = new Gson() ;
		// Gson turns the location map into JSON text such as {"a":true}; a null map becomes the
		// text null, which editScopes later reads back as an empty map.
		final String locationsJson = gson.toJson(locations);
		map.put("NAME", name);
		if(description==null){
			 map.put("DESCRIPTION", "");
		}else{
			 map.put("DESCRIPTION", description);
		}
		map.put("FILENAME", fileName);
		map.put("CREATION_DATE", Calendar.getInstance().getTime());
		// With no remote user the user name column gets a dash instead.
		map.put("USERNAME", userManager.getRemoteUser() != null ? userManager.getRemoteUser().getUsername() : "-");
		map.put("LAST_UPDATE_DATE", Calendar.getInstance().getTime());
		map.put("FILE_ID", fileID);
		map.put("SCOPES", locationsJson);

		// Used mappings stay a database null when none are given, otherwise they are stored as a
		// JSON array such as ["x","y"].
		if (null == usedMappings) {
			map.put("USED_MAPPINGS", null);
		} else {
			final String usedMappingsString = new Gson().toJson(usedMappings);
			map.put("USED_MAPPINGS", usedMappingsString);
		}
		XporterTemplate template = ao.create(XporterTemplate.class, map);
		template.save();
		ao.flushAll();
		return template;
	}

	/**
	 * delete Templates
	 */
	@Override
	public void delete(XporterTemplate xporterTemplate) {
		ao.delete(xporterTemplate);
	}

	/**
	 * @param id
	 * @param name
	 * @param description
	 * @param fileName
	 * @param fileID
	 * @param usedMappings
	 * @return update XporterTemplate
	 */
	@Override
	public XporterTemplate update(int id, String name, String description,String fileName, String fileID, List<String> usedMappings) {
		XporterTemplate template = ao.get(XporterTemplate.class, id);
    	// The logged-in user is used only at the end: it overwrites the stored user name, and with
    	// nobody logged in the previous name is kept.
    	ApplicationUser user  = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		if (template == null)
			return template;
    	// Description is always replaced, null becoming an empty string, while the fields below
    	// change only when a usable value is given.
    	if (description == null) {
            template.setDescription("");
        } else {
            template.setDescription(description);
        }
                
        // This name check is case-sensitive, so a case-only rename is written.
        if(!template.getName().equals(name))
        	template.setName(name);
		if (fileID != null) {
			template.setFileId(fileID);
		}

        // A null or blank file name leaves the stored one as it is, as do a null file id and null
        // mappings.
        if(fileName !=null && !"".equals(fileName.trim()))
        	if(!template.getFilename().equals(fileName))
        		template.setFilename(fileName);

        if(usedMappings != null){
        	final String usedMappingsString = new Gson().toJson(usedMappings);
        	template.setUsedMappings(usedMappingsString);
        }

        if(user != null){
             template.setUsername(user.getUsername());
        }
        template.setLastUpdateDate(Calendar.getInstance().getTime());
        template.save();
		ao.flushAll();
		return template;
	}

	@Override
	public XporterTemplate editScopes(int id, Map<String, Boolean> newLocations) {
		XporterTemplate template = ao.get(XporterTemplate.class, id);
		Gson gson = new Gson();
		if(template==null)
			return null;
		// Gson returns null for empty or null stored scopes, so that case is compared as an empty
		// map; the scopes column is rewritten only when the maps differ, but the update time is
		// saved either way.
		Map<String,Boolean> currentLocations = new Gson().fromJson(template.getScopes(), new TypeToken<HashMap<String, Boolean>>() {}.getType());
		if (currentLocations == null) {
			currentLocations = new HashMap<>();
		}
		if(!(currentLocations.equals(newLocations))){
			final String newTemplateLocations = gson.toJson(newLocations);
			template.setScopes(newTemplateLocations);
		}
		template.setLastUpdateDate(Calendar.getInstance().getTime());
		template.save();
		ao.flushAll();
		return template;
	}

	@Override
	public XporterTemplate getByID(int id) {
		return ao.get(XporterTemplate.class, id);
	}

	@Override
	public XporterTemplate getByName(String name) {
		// Several rows with the same name resolve to the first one returned; no match gives null.
		XporterTemplate templates[] = ao.find(XporterTemplate.class, Query.select().where("NAME = ?", name));
		if (templates != null) {
			if (templates.length > 0) {
				return templates[0];
			}
		}
		return null;
	}

	@Override
	public XporterTemplate getByFileName(String filename) {
		XporterTemplate templates[] = ao.find(XporterTemplate.class, Query.select().where("FILENAME = ?", filename));
		if (templates != null) {
			if (templates.length > 0) {
				return templates[0];
			}
		}
		return null;
	}

    @Override
    public XporterTemplate getByFileUid(String fileUid) {
        XporterTemplate templates[] = ao.find(XporterTemplate.class, Query.select().where("FILE_ID = ?", fileUid));
        if (templates != null) {
            if (templates.length > 0) {
                return templates[0];
            }
        }
        return null;
    }
	
	@Override
	public boolean exists(String templateName) {
		// exists and existsFile run the same queries as getByName and getByFileName but report
		// only whether any row matched.
		XporterTemplate templates[] = ao.find(XporterTemplate.class, Query.select().where("NAME = ?", templateName));
		return (templates != null && templates.length > 0);
	}

    @Override
    public boolean existsFile(String fileName) {
		XporterTemplate templates[] = ao.find(XporterTemplate.class, Query.select().where("FILENAME = ?", fileName));
		return (templates != null && templates.length > 0);
    }

	public class CustomComparator implements Comparator<XporterTemplate> {
	    @Override
	    public int compare(XporterTemplate o1, XporterTemplate o2) {
	        return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
	    }
	}

	@Override
	public XporterTemplate updateUsedMappings(int id, List<String> usedMappings) {
		XporterTemplate template = ao.get(XporterTemplate.class, id);
		// The mappings JSON is replaced unconditionally; a null list is written as the text null,
		// where create stores a database null.
		String mappingsJson = new Gson().toJson(usedMappings);
		template.setUsedMappings(mappingsJson);
		template.save();
		ao.flushAll();
		return template;
	}

}
