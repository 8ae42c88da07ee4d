/*
 * REST endpoints that link projects to stored advanced-setting schemes, list them, and unlink
 * them. add and remove first call canAdministerProject, and getAll performs no such check. getAll
 * turns the scheme ids attached to a project into scheme entities. The static
 * mapToSchemeResourceList then turns each entity into a resource that carries every project using
 * it and its parsed JSON config. The mapper and the permission helper are static so other classes
 * in the package can reuse them.
 */
package com.soldara.jiraxporter.rest.services;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;
import com.soldara.jiraxporter.ao.entity.XporterScheme;
import com.soldara.jiraxporter.ao.service.XporterSchemeAOService;
import com.soldara.jiraxporter.json.config.SchemeConfig;
import com.soldara.jiraxporter.rest.entities.Message;
import com.soldara.jiraxporter.rest.entities.ProjectResource;
import com.soldara.jiraxporter.rest.entities.ProjectSchemeAssociateResource;
import com.soldara.jiraxporter.rest.entities.SchemeResource;
import com.soldara.jiraxporter.utils.XporterConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * REST webservice used to save, get and delete advanced settings of a provided project.
 * 
 */
@Path("/projects")
public class XporterProjectSchemeService {

	private static final Logger LOGGER = Logger.getLogger(XporterSchemesService.class);
	private final I18nResolver i18n;
	private XporterSchemeAOService xporterSchemeAOService;
	private final ProjectManager projectManager;

	public XporterProjectSchemeService(XporterSchemeAOService xporterSchemeAOService,
			ProjectManager projectManager, I18nResolver i18n) {
		super();
		this.xporterSchemeAOService = xporterSchemeAOService;
		this.projectManager = projectManager;
		this.i18n = i18n;
	}
	
	/**
	 * Receives a project id and adds the advanced settings on "projectSchemeAssociateResource" its project
	 * 
	 * @param projectId
	 * @param projectSchemeAssociateResource
	 * @return
	 * @throws IOException
	 */
	@POST
	@Path("/{projectId}/scheme")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public Response add(@PathParam("projectId") Long projectId,
			ProjectSchemeAssociateResource projectSchemeAssociateResource) throws IOException {
		// The permission check runs before any write, and a denied caller gets an empty 403.
		if (!canAdministerProject(projectManager, projectId)) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		try {
			// The scheme list comes from the request body. A missing body causes an exception that
			// is caught below and reported as 500.
			xporterSchemeAOService.addSchemeToProject(projectId, projectSchemeAssociateResource.getSchemes());
			return Response.status(200).build();
		} catch (Exception e) {
			LOGGER.error("A sql exception has occured.", e);
			return Response.status(500)
					.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n.getText("jiraxporter.admin.project.scheme.action.scheme.addtoproject.error")))
					.build();
		}
	}

	/**
	 * returns all advanced settings that match to a given project
	 * 
	 * @param projectId
	 * @return
	 * @throws IOException
	 */
	@GET
	@Path("/{projectId}/scheme")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getAll(@PathParam("projectId") Long projectId) throws IOException {

		try {
			// Ids linked to the project that no longer resolve to a scheme are skipped, so stale
			// links do not fail the request.
			Integer[] schemeIdList = xporterSchemeAOService.getSchemesByProjectId(projectId);
			List<XporterScheme> schemes = new ArrayList<>();
			for (int i = 0; i < schemeIdList.length; i++) {
				if (xporterSchemeAOService.getByID(schemeIdList[i]) != null) {
					schemes.add(xporterSchemeAOService.getByID(schemeIdList[i].intValue()));
				}
			}
			return Response.ok(mapToSchemeResourceList(schemes, xporterSchemeAOService, projectManager)).build();

		} catch (Exception e) {
			LOGGER.error("A sql exception has occured.", e);
			return Response.status(500)
					.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n.getText("jiraxporter.common.sql.error"))).build();
		}
	}
	
	public static List<SchemeResource> mapToSchemeResourceList(List<XporterScheme> inList, XporterSchemeAOService xporterSchemeAOService,
			ProjectManager projectManager) {
		List<SchemeResource> result = new ArrayList<>();
		for (XporterScheme xporterScheme : inList) {
			// Project
			Long projectIds[] = xporterSchemeAOService.getProjectsBySchemeId(xporterScheme.getID());
			List<ProjectResource> projectResources = new ArrayList<>();
			for (int i = 0; i < projectIds.length; i++) {
				if (null != projectManager.getProjectObj(projectIds[i])) {
					Project project = projectManager.getProjectObj(projectIds[i]);
					// Each project resource holds the id, name, key and avatar id.
					projectResources.add(new ProjectResource(projectIds[i], project.getName(), project.getKey(),
							project.getAvatar().getId()));
				}
			}

			// The list is copied into an array of exactly its size, which is the form
			// SchemeResource takes.
			ProjectResource[] finalProjectResources = new ProjectResource[projectResources.size()];
			projectResources.toArray(finalProjectResources);

			// CONFIG
			Gson gson = new Gson();
			// The scheme config is stored as a JSON string and parsed with Gson. A null config
			// string yields a null SchemeConfig.
			SchemeConfig config = gson.fromJson(xporterScheme.getConfig(), SchemeConfig.class);
			result.add(mapToSchemeResource(xporterScheme, config, finalProjectResources));
		}
		return result;
	}
	
	private static SchemeResource mapToSchemeResource(XporterScheme xporterScheme, SchemeConfig config,
			ProjectResource[] projectResources) {
		// Creation and last-update dates are passed both as raw dates and as strings formatted
		// with the shared CONST_DATE_FORMAT.
		SchemeResource result = new SchemeResource(xporterScheme.getID(), xporterScheme.getName(),
				xporterScheme.getUsername(), xporterScheme.getDescription(), xporterScheme.getCreationDate(),
				XporterConstants.CONST_DATE_FORMAT.format(xporterScheme.getCreationDate()),
				xporterScheme.getLastUpdateDate(),
				XporterConstants.CONST_DATE_FORMAT.format(xporterScheme.getLastUpdateDate()), config, projectResources);
		return result;
	}

	/**
	 * removes an a advanced setting that match to a given project
	 * 
	 * @param projectId
	 * @param schemeId
	 * @return
	 * @throws IOException
	 */
	@DELETE
	@Path("/{projectId}/scheme/{schemeId}")
	public Response remove(@PathParam("projectId") Long projectId, @PathParam("schemeId") Integer schemeId)
			throws IOException {

		// Removal needs the same permission as adding, and a denied caller gets an empty 403.
		if (!canAdministerProject(projectManager, projectId)) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		try {
			xporterSchemeAOService.removechemeFromProject(projectId, schemeId);
			return Response.status(200).build();
		} catch (Exception e) {
			LOGGER.error("A sql exception has occured.", e);
			return Response.status(500)
					.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n.getText("jiraxporter.common.sql.error"))).build();
		}

	}

	/**
	 * Checks run in this order: no logged-in user returns false, a global administrator returns
	 * true even for a nonexistent project, and anyone else needs project admin permission on an
	 * existing project.
	 */
	static boolean canAdministerProject(ProjectManager projectManager, Long projectId) {
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		if (user == null) {
			return false;
		}
		if (ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER, user)) {
			return true;
		}
		// An unknown project id resolves to null, which makes the method return false.
		Project project = projectManager.getProjectObj(projectId);
		return project != null && ComponentAccessor.getPermissionManager()
				.hasPermission(Permissions.PROJECT_ADMIN, project, user);
	}

}
