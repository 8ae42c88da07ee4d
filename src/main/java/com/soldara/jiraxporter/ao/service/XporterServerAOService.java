/*
 * Declares the operations on stored server entries: lookup by id or name, listing, create, update,
 * delete, a name existence check and the current user's name.
 */
package com.soldara.jiraxporter.ao.service;

import com.soldara.jiraxporter.ao.entity.XporterServer;

import java.util.List;
import java.util.Map;

public interface XporterServerAOService {
	public XporterServer getByID(int id);
	public XporterServer getByName(String name);
	public List<XporterServer> getAll();
	public XporterServer create(String confluence, String name, String descrption, Map<String, String> connMap);
	public void delete(XporterServer xporterServer);
	public XporterServer update(int id, String type, String name, String description,Map<String,String> newServerConnInfo);
	public String getUser();
	public boolean exists(String confluenceTest);
}
