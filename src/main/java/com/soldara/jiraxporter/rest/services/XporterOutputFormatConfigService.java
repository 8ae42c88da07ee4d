/*
 * Read-only REST endpoints that expose output format configuration. getAll takes the format map
 * loaded by DocumentFormatManager and copies each format into a lightweight bean, keeping the same
 * grouping keys. getAdminOutputFormat returns the administrator's selected formats as the string
 * produced by a static XporterAdmin method.
 */
package com.soldara.jiraxporter.rest.services;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.jiraxporter.action.XporterAdmin;
import com.soldara.jiraxporter.commons.document.builder.api.format.DocumentFormatManager;
import com.soldara.jiraxporter.commons.document.builder.api.format.XporterOutputFormat;
import com.soldara.jiraxporter.rest.entities.XporterOutputFormatBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * REST webservice to get the output format configurations
 * 
 *
 */

@AnonymousAllowed
@Path("/outputformatconfig")
public class XporterOutputFormatConfigService {

	private static final Logger LOGGER = Logger.getLogger(XporterOutputFormatConfigService.class);

	private DocumentFormatManager documentFormatManager;
	private final I18nResolver i18n;
	
	public XporterOutputFormatConfigService(
			DocumentFormatManager documentFormatManager, I18nResolver i18n) {
		super();
		this.documentFormatManager = documentFormatManager;
		this.i18n = i18n;
	}


	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getAll() throws IOException {
		// The format configuration is reloaded from the manager on every call and nothing is
		// cached here.
		Map<String, List<XporterOutputFormat>> config = documentFormatManager.loadFormatConfig();
		// Because this is a HashMap, the group order in the JSON reply does not follow the loaded
		// configuration's order.
		Map<String, List<XporterOutputFormatBean>> result = new HashMap<>();
		for(Map.Entry<String, List<XporterOutputFormat>> entry : config.entrySet()){
			List<XporterOutputFormatBean> currConfig = new ArrayList<>();
			for(XporterOutputFormat xporterOutputFormat : entry.getValue()){
				// Only the name, file extension and description of each format are exposed.
				currConfig.add(new XporterOutputFormatBean(xporterOutputFormat.getName(),
						xporterOutputFormat.getFileExtension(), xporterOutputFormat.getDescription()));
			}
			result.put(entry.getKey(), currConfig);
		}
		return Response.status(200).entity(result).build();
	}
	
	@GET
	@Path("/outputformatselected")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getAdminOutputFormat() throws IOException {
		// The string from XporterAdmin is passed through unchanged as the entity.
		return Response.status(200).entity(XporterAdmin.getSelectedOutputFormatsAsString()).build();
	}


	public I18nResolver getI18n() {
		return i18n;
	}

}
