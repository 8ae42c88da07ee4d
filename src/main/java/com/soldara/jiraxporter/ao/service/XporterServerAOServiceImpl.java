/*
 * Stores named server connection entries as XporterServer rows through Active Objects, stamping
 * times and the remote user's name from UserManager. The connection details map is kept as one
 * JSON string: create writes it with Gson, and update parses the stored JSON back into a map to
 * compare before replacing it. Lookups by name take the first matching row, and getAll returns
 * rows sorted by name ignoring case.
 */
package com.soldara.jiraxporter.ao.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldara.jiraxporter.ao.entity.XporterServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

public class XporterServerAOServiceImpl implements XporterServerAOService {
	private final ActiveObjects ao;
	private final UserManager userManager;

	public XporterServerAOServiceImpl(ActiveObjects ao, UserManager userManager) {
		this.ao = Preconditions.checkNotNull(ao);
		this.userManager = Preconditions.checkNotNull(userManager);
	}

	@Override
	public List<XporterServer> getAll() {
		// The query orders by NAME, then CustomComparator sorts again on lowercase names, so Beta
		// and alpha come back as alpha, Beta whatever the database collation; the sort is stable,
		// so names equal ignoring case keep the query order.
		ArrayList<XporterServer> servers = Lists.newArrayList(ao.find(XporterServer.class,Query.select().order("NAME ASC")));
		Collections.sort(servers, new CustomComparator());
		return servers;
	}

	/**
	 * @param type
	 * @param name
	 * @param description
	 * @param serverConnInfo
	 * @return created XporterServer
	 */
	@Override
	public XporterServer create(String type, String name, String description, Map<String,String> serverConnInfo) {
		Map<String,Object> map = new HashMap<String,Object>();
		Gson gson = new Gson() ;
		map.put("TYPE", type);
		map.put("NAME", name);
		// A null description is stored as an empty string.
		if(description==null){
			map.put("DESCRIPTION", "");
		}else{
			map.put("DESCRIPTION", description);
		}
		final String connInfoJson = gson.toJson(serverConnInfo);
		map.put("CONN_STR", connInfoJson);
		// Creation and last-update times come from two separate clock reads, so on a new row they
		// can differ by a few milliseconds.
		map.put("CREATION_DATE", Calendar.getInstance().getTime());
		map.put("CREATION_DATE_BY", userManager.getRemoteUsername());
		map.put("LAST_UPDATE_DATE", Calendar.getInstance().getTime());
		map.put("LAST_UPDATE_DATE_BY", userManager.getRemoteUsername());
		XporterServer xporterServer = ao.create(XporterServer.class, map);
		xporterServer.save();
		ao.flushAll();
		return xporterServer;
	}

	@Override
	public void delete(XporterServer xporterServer) {
		ao.delete(xporterServer);
	}

	@Override
	public XporterServer update(int id, String type, String name, String description,Map<String,String> newServerConnInfo) {
		XporterServer xporterServer = ao.get(XporterServer.class, id);
		Gson gson = new Gson() ;
		if (xporterServer == null)
			return xporterServer;
		// Type and name are replaced only when they differ ignoring case, so renaming Prod to PROD
		// leaves the stored name as it was.
		if(!xporterServer.getType().toUpperCase().equalsIgnoreCase(
				type.toUpperCase()))
			xporterServer.setType(type);
		if(!xporterServer.getName().toLowerCase().equalsIgnoreCase(
				name.toLowerCase()))
			xporterServer.setName(name);
		if(description==null){
			xporterServer.setDescription("");
		}else{
			xporterServer.setDescription(description);
		}

		// The stored JSON is parsed into a map so old and new details compare by key and value;
		// the column is rewritten only when they differ, while update time and user are always
		// set.
		Map<String,String> currentConnInfo = new Gson().fromJson(
				xporterServer.getConnStr(), new TypeToken<HashMap<String, String>>() {}.getType());
		if(!currentConnInfo.equals(newServerConnInfo)){
			final String newConnInfoJson = gson.toJson(newServerConnInfo);
			xporterServer.setConnStr(newConnInfoJson);
		}
		xporterServer.setLastUpdateDate(Calendar.getInstance().getTime());
		xporterServer.setLastUpdateDateBy(userManager.getRemoteUsername());

		xporterServer.save();
		ao.flushAll();
		return xporterServer;
	}

	@Override
	public XporterServer getByID(int id) {
		return ao.get(XporterServer.class, id);
	}

	public String getUser() {
		return userManager.getRemoteUsername();
	}

	@Override
	public XporterServer getByName(String name) {
		// When several rows share the name, the first one the query returns is used; no match
		// gives null.
		XporterServer servers[] = ao.find(XporterServer.class, Query.select().where("NAME = ?", name));
		if (servers != null) {
			if (servers.length > 0) {
				return servers[0];
			}
		}
		return null;
	}

	@Override
	public boolean exists(String serverName) {
		XporterServer servers[] = ao.find(XporterServer.class, Query.select().where("NAME = ?", serverName));
		return (servers != null && servers.length > 0);
	}

	public class CustomComparator implements Comparator<XporterServer> {
	    @Override
	    public int compare(XporterServer o1, XporterServer o2) {
	        return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
	    }
	}

}
