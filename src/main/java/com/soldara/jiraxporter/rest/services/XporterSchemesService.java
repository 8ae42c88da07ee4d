/*
 * REST resource under /schemes that keeps export schemes in XporterSchemeAOService and edits the
 * JSON config string each scheme holds. Name, description and copy changes go straight to the
 * store. Every config edit runs the same read-modify-write path: load the scheme by id, parse its
 * config with Gson into a SchemeConfig (or an empty one if parsing gives null), merge or remove
 * roles, groups, issue-type mappings or template ids, then serialise it again and pass it to
 * update with the name and description unchanged. Read endpoints join the parsed config with
 * project data that ProjectManager resolves in loadProjectRoles. Each failure is answered with
 * 404, 409, 403 or 500, and most carry a localized Message body.
 */
package com.soldara.jiraxporter.rest.services;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.fields.rest.json.beans.IssueTypeJsonBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;
import com.soldara.jiraxporter.ao.entity.XporterScheme;
import com.soldara.jiraxporter.ao.service.XporterSchemeAOService;
import com.soldara.jiraxporter.json.config.IssueTypeMapping;
import com.soldara.jiraxporter.json.config.SchemeConfig;
import com.soldara.jiraxporter.rest.entities.GroupResource;
import com.soldara.jiraxporter.rest.entities.Message;
import com.soldara.jiraxporter.rest.entities.ProjectResource;
import com.soldara.jiraxporter.rest.entities.ProjectRoleResource;
import com.soldara.jiraxporter.rest.entities.SchemeCreateResource;
import com.soldara.jiraxporter.rest.entities.SchemeProjectResource;
import com.soldara.jiraxporter.rest.entities.SchemeResource;
import com.soldara.jiraxporter.rest.entities.SchemeUpdateGroupsResource;
import com.soldara.jiraxporter.rest.entities.SchemeUpdateIssueTypeMappingResource;
import com.soldara.jiraxporter.rest.entities.SchemeUpdateRolesResource;
import com.soldara.jiraxporter.utils.XporterConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * Every method path is relative to this one, so GET /schemes/{id}/config reaches getSchemeConfig
 * and GET /schemes with no further path reaches getAll.
 */
@Path("/schemes")
public class XporterSchemesService {

	/**
	 * These constants hold message keys, not texts; i18n resolves them each time a response is
	 * built.
	 */
	private static final String JIRAXPORTER_COMMON_SQL_ERROR = "jiraxporter.common.sql.error";
	private static final String JIRAXPORTER_ADMIN_PERMISSIONS_SCHEME_PERMISSIONS_CREATE_ERROR_DUPLICATE = "jiraxporter.admin.permissions.scheme.permissions.create.error.duplicate";
	private static final String JIRAXPORTER_ADMIN_PERMISSIONS_ACTION_SCHEME_DELETE_ERROR_ABSENT = "jiraxporter.admin.permissions.action.scheme.delete.error.absent";
	/**
	 * Every catch block logs this same text, whatever kind of exception was caught, so the stack
	 * trace is the only way to tell failures apart.
	 */
	private static final String A_SQL_EXCEPTION_HAS_OCCURED = "A sql exception has occured.";
	private static final String JIRAXPORTER_COMMON_MESSAGE_ERROR = "jiraxporter.common.message.error";
	private static final Logger LOGGER = Logger
			.getLogger(XporterSchemesService.class);

	/**
	 * The only store for schemes and their project links; every scheme endpoint reads from and
	 * writes through it.
	 */
	private XporterSchemeAOService xporterSchemeAOService;
	/**
	 * Resolves the message keys into the title and detail texts of error Message bodies.
	 */
	private final I18nResolver i18n;
	private final ProjectRoleManager projectRoleManager;
	private final ProjectManager projectManager;
	private final GroupManager groupManager;
	/**
	 * Used only to read the base URL that getAllIssuesTypes puts in front of icon paths.
	 */
	private ApplicationProperties applicationProperties;

	/**
	 * All collaborators are injected here and nothing else is set up; each request creates its own
	 * Gson instance.
	 */
	public XporterSchemesService(
			XporterSchemeAOService xporterSchemeAOService, I18nResolver i18n,
			ProjectRoleManager projectRoleManager, GroupManager groupManager,
			ProjectManager projectManager,
            ApplicationProperties applicationProperties
			) {
		this.xporterSchemeAOService = xporterSchemeAOService;
		this.i18n = i18n;
		this.projectRoleManager = projectRoleManager;
		this.groupManager = groupManager;
		this.projectManager = projectManager;
		this.applicationProperties = applicationProperties;
	}

	/**
	 * PUT /schemes stores a new scheme from a name and description only. The name is checked
	 * first, so a taken name gets 409 and nothing is written. A successful create returns 200 with
	 * no body, so a client must list the schemes again to learn the new id.
	 */
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response create(final SchemeCreateResource newScheme) {

		LOGGER.debug("Name: " + newScheme.getName());
		LOGGER.debug("Description: " + newScheme.getDescription());

		// exists is keyed by name alone; the description plays no part in the duplicate test.
		if (xporterSchemeAOService.exists(newScheme.getName())) {
			return Response
					.status(409)
					.entity(
							Message.create(
									i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
									i18n.getText(JIRAXPORTER_ADMIN_PERMISSIONS_SCHEME_PERMISSIONS_CREATE_ERROR_DUPLICATE)))
					.build();
		}

		try {
			xporterSchemeAOService.create(newScheme.getName(),
					newScheme.getDescription());
		} catch (Exception se) {
			// Any exception from create ends here, not only SQL errors, and becomes a 500 with the
			// general task-error text.
			LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, se);
			return Response
					.status(500)
					.entity(
							Message.create(
									i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
									i18n.getText("jiraxporter.common.general.error.task")))
					.build();
		}

		return Response.status(200).build();
	}

	/**
	 * POST /schemes/{schemeId} changes a scheme's name and description and keeps its stored
	 * config. update takes every field, so the current config string is read from the record and
	 * passed back unchanged, which leaves roles, groups and issue types intact.
	 */
	@POST
	@Path("/{schemeId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response update(@PathParam("schemeId") final Integer schemeId,
			final SchemeCreateResource updatedScheme) {

		LOGGER.debug("Name: " + updatedScheme.getName());
		LOGGER.debug("Description: " + updatedScheme.getDescription());

		try {
			// An unknown id gets 404 before any name check or write.
			if (xporterSchemeAOService.getByID(schemeId) == null) {
				return Response
						.status(Response.Status.NOT_FOUND)
						.entity(
								Message.create(
										i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
										i18n.getText(JIRAXPORTER_ADMIN_PERMISSIONS_ACTION_SCHEME_DELETE_ERROR_ABSENT)))
						.build();
			}

			XporterScheme xporterScheme = xporterSchemeAOService
					.getByID(schemeId);

			// The duplicate test runs only when the name actually changes. For example, saving
			// scheme "A" as "A" skips exists and succeeds, while renaming it to an existing "B"
			// gives 409.
			if (!xporterScheme.getName().equals(updatedScheme.getName())
					&& xporterSchemeAOService.exists(updatedScheme.getName())) {
				return Response
						.status(409)
						.entity(
								Message.create(
										i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
										i18n.getText(JIRAXPORTER_ADMIN_PERMISSIONS_SCHEME_PERMISSIONS_CREATE_ERROR_DUPLICATE)))
						.build();
			}

			xporterSchemeAOService.update(schemeId, updatedScheme.getName(),
					updatedScheme.getDescription(), xporterScheme.getConfig());
		} catch (Exception se) {
			LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, se);
			return Response
					.status(500)
					.entity(
							Message.create(
									i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
									i18n.getText("jiraxporter.common.general.error.task")))
					.build();
		}

		return Response.status(200).build();
	}

	/**
	 * POST /schemes/{schemeId}/copy stores a new scheme named after the source, followed by a
	 * space and a localized suffix. The description and the raw config string are copied as they
	 * are, so the copy starts with the same roles, groups and mappings. No project links are
	 * copied.
	 */
	@POST
	@Path("/{schemeId}/copy")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response copy(@PathParam("schemeId") final Integer schemeId)
			throws IOException {
		try {
			if (xporterSchemeAOService.getByID(schemeId) == null) {
				return Response
						.status(Response.Status.NOT_FOUND)
						.entity(
								Message.create(
										i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
										i18n.getText(JIRAXPORTER_ADMIN_PERMISSIONS_ACTION_SCHEME_DELETE_ERROR_ABSENT)))
						.build();
			}

			XporterScheme xporterScheme = xporterSchemeAOService
					.getByID(schemeId);

			// Unlike create, exists is not consulted here. Any exception from the store is
			// answered with 500 and the duplicate-action text.
			xporterSchemeAOService
					.create(xporterScheme.getName()
							+ " "
							+ i18n.getText("jiraxporter.admin.permissions.label.scheme.copy.suffix"),
							xporterScheme.getDescription(),
							xporterScheme.getConfig());
		} catch (Exception se) {
			LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, se);
			return Response
					.status(500)
					.entity(
							Message.create(
									i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
									i18n.getText("jiraxporter.admin.permissions.action.scheme.error.duplicate")))
					.build();
		}

		return Response.status(200).build();
	}

	/**
	 * DELETE /schemes/{id} removes the scheme. It returns 200 with no body, or 404 if the id is
	 * unknown. Store failures give 500 with the SQL message.
	 */
	@DELETE
	@Path("/{id}")
	public Response delete(@PathParam("id") final Integer schemeId)
			throws IOException {

		try {
			if (xporterSchemeAOService.getByID(schemeId) != null) {
				// The entity is fetched again because the service's delete takes the entity, not
				// an id; the first getByID only tests that it exists.
				XporterScheme scheme = xporterSchemeAOService
						.getByID(schemeId);
				xporterSchemeAOService.delete(scheme);
				return Response.status(200).build();
			} else {
				return Response
						.status(Response.Status.NOT_FOUND)
						.entity(
								Message.create(
										i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
										i18n.getText(JIRAXPORTER_ADMIN_PERMISSIONS_ACTION_SCHEME_DELETE_ERROR_ABSENT)))
										.build();
			}

		} catch (Exception e) {
			LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, e);
			return Response
					.status(500)
					.entity(
							Message.create(
									i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
									i18n.getText(JIRAXPORTER_COMMON_SQL_ERROR)))
					.build();
		}
	}

	/**
	 * GET /schemes/{id} returns a full SchemeResource: the stored metadata, the parsed config and
	 * the projects the scheme is linked to.
	 */
	@GET
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(@PathParam("id") final Integer id) throws IOException {

		try {
			if (xporterSchemeAOService.getByID(id) != null) {
				XporterScheme scheme = xporterSchemeAOService.getByID(id);
				// Unlike the edit endpoints, a null parse result is not replaced with an empty
				// SchemeConfig here, so the resource can carry a null config.
				SchemeConfig schemeConfig = buildSchemeConfig(scheme);
				// Linked project ids that ProjectManager no longer resolves are dropped from this
				// array.
				ProjectResource[] projectResource = loadProjectRoles(id);
				return Response
						.status(200)
						.entity(
								mapToSchemeResource(scheme, schemeConfig,
										projectResource)).build();
			} else {
				return Response
						.status(Response.Status.NOT_FOUND)
						.entity(
								Message.create(
										i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
										i18n.getText(JIRAXPORTER_ADMIN_PERMISSIONS_ACTION_SCHEME_DELETE_ERROR_ABSENT)))
										.build();
			}

		} catch (Exception e) {
			LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, e);
			return Response
					.status(500)
					.entity(
							Message.create(
									i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
									i18n.getText(JIRAXPORTER_COMMON_SQL_ERROR)))
					.build();
		}

	}

	/**
	 * GET /schemes/{id}/config returns only the parsed SchemeConfig, without metadata or projects.
	 */
	@GET
	@Path("/{id}/config")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSchemeConfig(@PathParam("id") final Integer id)
			throws IOException {

		try {
			if (xporterSchemeAOService.getByID(id) != null) {
				XporterScheme scheme = xporterSchemeAOService.getByID(id);
				SchemeConfig schemeConfig = buildSchemeConfig(scheme);
				// When the stored config is null, Gson yields null and the 200 response carries no
				// entity.
				return Response.status(200).entity(schemeConfig).build();
			} else {
				return Response
						.status(Response.Status.NOT_FOUND)
						.entity(
								Message.create(
										i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
										i18n.getText(JIRAXPORTER_ADMIN_PERMISSIONS_ACTION_SCHEME_DELETE_ERROR_ABSENT)))
										.build();
			}

		} catch (Exception e) {
			LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, e);
			return Response
					.status(500)
					.entity(
							Message.create(
									i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
									i18n.getText(JIRAXPORTER_COMMON_SQL_ERROR)))
					.build();
		}
	}

	/**
	 * POST /schemes/{id}/config/roles adds role ids to the scheme's role list. Existing ids keep
	 * their order and new ones are appended only if not already present. For example, stored [10,
	 * 20] with request [20, 30] gives [10, 20, 30]. It responds with the updated SchemeConfig.
	 */
	@POST
	@Path("/{id}/config/roles")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateRoles(@PathParam("id") final Integer id,
			final SchemeUpdateRolesResource schemeUpdateRolesResource) {

		try {
			if (xporterSchemeAOService.getByID(id) == null) {
				return Response
						.status(Response.Status.NOT_FOUND)
						.entity(
								Message.create(
										i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
										i18n.getText(JIRAXPORTER_ADMIN_PERMISSIONS_ACTION_SCHEME_DELETE_ERROR_ABSENT)))
										.build();
			}

			XporterScheme scheme = xporterSchemeAOService.getByID(id);

			Gson gson = new Gson();
			// A scheme whose config string is null parses to null, which the next check replaces
			// with an empty config so the merge below can always run.
			SchemeConfig schemeConfig = gson.fromJson(scheme.getConfig(),
					SchemeConfig.class);
			if (null == schemeConfig) {
				schemeConfig = new SchemeConfig();
			}

			// The stored array is copied into a list because arrays are fixed in size and the
			// merge appends to it.
			List<Long> result = new ArrayList<Long>();
			if (schemeConfig.getRoles() != null) {
				for (int i = 0; i < schemeConfig.getRoles().length; i++) {
					result.add(schemeConfig.getRoles()[i]);
				}
			}
			Long[] roles = schemeUpdateRolesResource.getRoles();

			// A request without roles leaves the list as it is, but the config is still serialised
			// and saved again.
			if (roles != null) {
				for (int i = 0; i < schemeUpdateRolesResource.getRoles().length; i++) {
					// contains compares with Long.equals, so repeats inside the request are also
					// skipped: a request of [5, 5] adds 5 only once.
					if (!result.contains(roles[i])) {
						result.add(roles[i]);
					}
				}
			}

			// toArray fills this array of exact size in place; the array, not the list, is what
			// SchemeConfig stores.
			Long[] rolesResult = new Long[result.size()];
			result.toArray(rolesResult);

			schemeConfig.setRoles(rolesResult);
			// The whole config is serialised again, so groups and issue types make a round trip
			// through SchemeConfig. Any JSON field that SchemeConfig does not declare is lost when
			// it is written back.
			String resultJsonConfig = gson.toJson(schemeConfig);

			// The inner try separates store failures, which get the duplicate-action text, from
			// load and parse failures, which fall to the outer catch and get the SQL text.
			try {
				scheme = xporterSchemeAOService.update(id, scheme.getName(),
						scheme.getDescription(), resultJsonConfig);

				// The body is the in-memory schemeConfig that was just written, not a copy read
				// back from the store.
				return Response.status(200).entity(schemeConfig).build();
			} catch (Exception se) {
				LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, se);
				return Response
						.status(500)
						.entity(
								Message.create(
										i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
										i18n.getText("jiraxporter.admin.permissions.action.scheme.error.duplicate")))
						.build();
			}
		} catch (Exception e) {
			LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, e);
			return Response
					.status(500)
					.entity(
							Message.create(
									i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
									i18n.getText(JIRAXPORTER_COMMON_SQL_ERROR)))
					.build();
		}

	}

	/**
	 * DELETE /config/roles/{roleId} removes one role id from the scheme's list. It then saves and
	 * returns the updated config.
	 */
	@DELETE
	@Path("/{id}/config/roles/{roleId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteRoles(@PathParam("id") final Integer id,
			@PathParam("roleId") final Long idToremove) {

		try {
			if (xporterSchemeAOService.getByID(id) == null) {
				return Response
						.status(Response.Status.NOT_FOUND)
						.entity(
								Message.create(
										i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
										i18n.getText(JIRAXPORTER_ADMIN_PERMISSIONS_ACTION_SCHEME_DELETE_ERROR_ABSENT)))
										.build();
			}

			XporterScheme scheme = xporterSchemeAOService.getByID(id);

			Gson gson = new Gson();
			SchemeConfig schemeConfig = gson.fromJson(scheme.getConfig(),
					SchemeConfig.class);
			if (null == schemeConfig) {
				schemeConfig = new SchemeConfig();
			}

			List<Long> result = new ArrayList<Long>();
			if (schemeConfig.getRoles() != null) {
				for (int i = 0; i < schemeConfig.getRoles().length; i++) {
					result.add(schemeConfig.getRoles()[i]);
				}

			}
			// idToremove is a Long, so List.remove(Object) is chosen rather than remove(int
			// index). It drops the first equal entry. Removing an id that is not present changes
			// nothing, but the config is still saved and 200 returned.
			result.remove(idToremove);

			Long[] rolesResult = new Long[result.size()];
			result.toArray(rolesResult);

			schemeConfig.setRoles(rolesResult);
			String resultJsonConfig = gson.toJson(schemeConfig);

			try {
				scheme = xporterSchemeAOService.update(id, scheme.getName(),
						scheme.getDescription(), resultJsonConfig);
				return Response.status(200).entity(schemeConfig).build();
			} catch (Exception se) {
				LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, se);
				return Response
						.status(500)
						.entity(
								Message.create(
										i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
										i18n.getText("jiraxporter.admin.permissions.action.scheme.error.duplicate")))
						.build();
			}
		} catch (Exception e) {
			LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, e);
			return Response
					.status(500)
					.entity(
							Message.create(
									i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
									i18n.getText(JIRAXPORTER_COMMON_SQL_ERROR)))
					.build();
		}
	}

	/**
	 * POST /schemes/{id}/config/groups merges group names the same way updateRoles merges role
	 * ids: stored names first, then requested names not already present.
	 */
	@POST
	@Path("/{id}/config/groups")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateGroups(@PathParam("id") final Integer id,
			final SchemeUpdateGroupsResource schemeUpdateGroupsResource) {

		try {
			if (xporterSchemeAOService.getByID(id) == null) {
				return Response
						.status(Response.Status.NOT_FOUND)
						.entity(
								Message.create(
										i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
										i18n.getText(JIRAXPORTER_ADMIN_PERMISSIONS_ACTION_SCHEME_DELETE_ERROR_ABSENT)))
										.build();
			}
			XporterScheme scheme = xporterSchemeAOService.getByID(id);

			Gson gson = new Gson();
			SchemeConfig schemeConfig = gson.fromJson(scheme.getConfig(),
					SchemeConfig.class);
			if (null == schemeConfig) {
				schemeConfig = new SchemeConfig();
			}

			List<String> result = new ArrayList<String>();
			if (schemeConfig.getGroups() != null) {
				for (int i = 0; i < schemeConfig.getGroups().length; i++) {
					result.add(schemeConfig.getGroups()[i]);
				}
			}
			String[] groups = schemeUpdateGroupsResource.getGroups();

			if (groups != null) {
				for (int i = 0; i < schemeUpdateGroupsResource.getGroups().length; i++) {
					// String.equals is case-sensitive, so "Dev" and "dev" are kept as two separate
					// entries.
					if (!result.contains(groups[i])) {
						result.add(groups[i]);
					}
				}
			}

			// Despite its name, this array holds the merged group names that setGroups stores.
			String[] rolesResult = new String[result.size()];
			result.toArray(rolesResult);

			schemeConfig.setGroups(rolesResult);
			String resultJsonConfig = gson.toJson(schemeConfig);

			try {
				scheme = xporterSchemeAOService.update(id, scheme.getName(),
						scheme.getDescription(), resultJsonConfig);

				return Response.status(200).entity(schemeConfig).build();
			} catch (Exception se) {
				LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, se);
				return Response
						.status(500)
						.entity(
								Message.create(
										i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
										i18n.getText("jiraxporter.admin.permissions.action.scheme.error.duplicate")))
						.build();
			}
		} catch (Exception e) {
			LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, e);
			return Response
					.status(500)
					.entity(
							Message.create(
									i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
									i18n.getText(JIRAXPORTER_COMMON_SQL_ERROR)))
					.build();
		}

	}

	/**
	 * DELETE /config/groups/{groupId} removes one group name, taken from the path, and saves the
	 * result.
	 */
	@DELETE
	@Path("/{id}/config/groups/{groupId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteGroups(@PathParam("id") final Integer id,
			@PathParam("groupId") final String idToremove) {

		try {

			if (xporterSchemeAOService.getByID(id) == null) {
				return Response
						.status(Response.Status.NOT_FOUND)
						.entity(
								Message.create(
										i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
										i18n.getText(JIRAXPORTER_ADMIN_PERMISSIONS_ACTION_SCHEME_DELETE_ERROR_ABSENT)))
										.build();
			}
			XporterScheme scheme = xporterSchemeAOService.getByID(id);

			Gson gson = new Gson();
			SchemeConfig schemeConfig = gson.fromJson(scheme.getConfig(),
					SchemeConfig.class);
			if (null == schemeConfig) {
				schemeConfig = new SchemeConfig();
			}

			List<String> result = new ArrayList<String>();
			if (schemeConfig.getGroups() != null) {
				for (int i = 0; i < schemeConfig.getGroups().length; i++) {
					result.add(schemeConfig.getGroups()[i]);
				}
			}
			// remove(Object) drops the first entry equal to the name; a name that is not in the
			// list leaves the list unchanged.
			result.remove(idToremove);

			String[] rolesResult = new String[result.size()];
			result.toArray(rolesResult);

			schemeConfig.setGroups(rolesResult);
			String resultJsonConfig = gson.toJson(schemeConfig);

			try {
				scheme = xporterSchemeAOService.update(id, scheme.getName(),
						scheme.getDescription(), resultJsonConfig);
				return Response.status(200).entity(schemeConfig).build();
			} catch (Exception se) {
				LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, se);
				return Response
						.status(500)
						.entity(
								Message.create(
										i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
										i18n.getText("jiraxporter.admin.permissions.action.scheme.error.duplicate")))
						.build();
			}
		} catch (Exception e) {
			LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, e);
			return Response
					.status(500)
					.entity(
							Message.create(
									i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
									i18n.getText(JIRAXPORTER_COMMON_SQL_ERROR)))
					.build();
		}
	}

	/**
	 * PUT /schemes/{id}/config/issuetypes appends the given mappings after the stored ones. Ids
	 * are not compared, so every mapping in the body is added even when its id already appears in
	 * the list. It responds with the updated config.
	 */
	@PUT
	@Path("/{id}/config/issuetypes")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateIssueTypes(@PathParam("id") final Integer id,
			final IssueTypeMapping[] issueTypeMappingList) {

		try {
			if (xporterSchemeAOService.getByID(id) == null) {
				return Response
						.status(Response.Status.NOT_FOUND)
						.entity(
								Message.create(
										i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
										i18n.getText(JIRAXPORTER_ADMIN_PERMISSIONS_ACTION_SCHEME_DELETE_ERROR_ABSENT)))
										.build();
			}
			XporterScheme scheme = xporterSchemeAOService.getByID(id);

			Gson gson = new Gson();
			SchemeConfig schemeConfig = gson.fromJson(scheme.getConfig(),
					SchemeConfig.class);
			if (null == schemeConfig) {
				schemeConfig = new SchemeConfig();
			}

			List<IssueTypeMapping> result = new ArrayList<IssueTypeMapping>();
			if (schemeConfig.getIssueTypes() != null) {
				for (int i = 0; i < schemeConfig.getIssueTypes().length; i++) {
					result.add(schemeConfig.getIssueTypes()[i]);
				}
			}

			// A null or empty body adds nothing, but the config is still rewritten.
			if (issueTypeMappingList != null
					&& issueTypeMappingList.length > 0) {

				for (int i = 0; i < issueTypeMappingList.length; i++) {
					// A null template list is replaced with an empty array, so the stored JSON
					// holds an empty templates array instead of leaving the field out. Later
					// template edits then always find an array to extend.
					if (issueTypeMappingList[i].getTemplates() == null) {
						issueTypeMappingList[i].setTemplates(new Integer[0]);
					}
					result.add(issueTypeMappingList[i]);
				}

			}

			IssueTypeMapping[] issueTypeMappingResult = new IssueTypeMapping[result
					.size()];
			result.toArray(issueTypeMappingResult);

			schemeConfig.setIssueTypes(issueTypeMappingResult);
			String resultJsonConfig = gson.toJson(schemeConfig);

			try {
				scheme = xporterSchemeAOService.update(id, scheme.getName(),
						scheme.getDescription(), resultJsonConfig);

				return Response.status(200).entity(schemeConfig).build();
			} catch (Exception se) {
				LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, se);
				return Response
						.status(500)
						.entity(
								Message.create(
										i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
										i18n.getText("jiraxporter.admin.permissions.action.scheme.error.duplicate")))
						.build();
			}
		} catch (Exception e) {
			LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, e);
			return Response
					.status(500)
					.entity(
							Message.create(
									i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
									i18n.getText(JIRAXPORTER_COMMON_SQL_ERROR)))
					.build();
		}

	}

	/**
	 * DELETE /config/issuetypes/{issueTypeId} keeps only the mappings whose id differs from the
	 * path value, so every mapping with that id is removed, not just the first one.
	 */
	@DELETE
	@Path("/{id}/config/issuetypes/{issueTypeId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteIssueTypes(@PathParam("id") final Integer id,
			@PathParam("issueTypeId") final String idToremove) {

		try {

			if (xporterSchemeAOService.getByID(id) == null) {
				return Response
						.status(Response.Status.NOT_FOUND)
						.entity(
								Message.create(
										i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
										i18n.getText(JIRAXPORTER_ADMIN_PERMISSIONS_ACTION_SCHEME_DELETE_ERROR_ABSENT)))
										.build();
			}
			XporterScheme scheme = xporterSchemeAOService.getByID(id);

			Gson gson = new Gson();
			SchemeConfig schemeConfig = gson.fromJson(scheme.getConfig(),
					SchemeConfig.class);
			if (null == schemeConfig) {
				schemeConfig = new SchemeConfig();
			}

			List<IssueTypeMapping> result = new ArrayList<IssueTypeMapping>();
			if (schemeConfig.getIssueTypes() != null) {
				for (int i = 0; i < schemeConfig.getIssueTypes().length; i++) {
					// equals is called on each stored mapping's id, so a stored mapping with a
					// null id throws. That reaches the outer catch and gives 500.
					if (!schemeConfig.getIssueTypes()[i].getId().equals(
							idToremove)) {
						result.add(schemeConfig.getIssueTypes()[i]);
					}
				}

			}

			IssueTypeMapping[] issueTypeMappingResult = new IssueTypeMapping[result
					.size()];
			result.toArray(issueTypeMappingResult);

			schemeConfig.setIssueTypes(issueTypeMappingResult);
			String resultJsonConfig = gson.toJson(schemeConfig);

			try {
				scheme = xporterSchemeAOService.update(id, scheme.getName(),
						scheme.getDescription(), resultJsonConfig);
				return Response.status(200).entity(schemeConfig).build();
			} catch (Exception se) {
				LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, se);
				return Response
						.status(500)
						.entity(
								Message.create(
										i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
										i18n.getText("jiraxporter.admin.permissions.action.scheme.error.duplicate")))
						.build();
			}
		} catch (Exception e) {
			LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, e);
			return Response
					.status(500)
					.entity(
							Message.create(
									i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
									i18n.getText(JIRAXPORTER_COMMON_SQL_ERROR)))
					.build();
		}
	}

	/**
	 * PUT /issuetypes/{issueTypeId}/templates appends template ids to the first mapping whose id
	 * matches. There is no dedupe: stored [1, 2] plus request [2, 3] gives [1, 2, 2, 3]. If no
	 * mapping matches, the config is saved unchanged and 200 is still returned.
	 */
	@PUT
	@Path("/{id}/config/issuetypes/{issueTypeId}/templates")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateIssueTypesMappging(@PathParam("id") final Integer id,
			@PathParam("issueTypeId") final String issueTypeId,
			final SchemeUpdateIssueTypeMappingResource schemeUpdateIssueTypeMappingResource) {

		try {
			if (xporterSchemeAOService.getByID(id) == null) {
				return Response
						.status(Response.Status.NOT_FOUND)
						.entity(
								Message.create(
										i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
										i18n.getText(JIRAXPORTER_ADMIN_PERMISSIONS_ACTION_SCHEME_DELETE_ERROR_ABSENT)))
										.build();
			}
			XporterScheme scheme = xporterSchemeAOService.getByID(id);

			Gson gson = new Gson();
			SchemeConfig schemeConfig = gson.fromJson(scheme.getConfig(),
					SchemeConfig.class);
			if (null == schemeConfig) {
				schemeConfig = new SchemeConfig();
			}

			// One list serves the whole loop, but it is filled only for the matching mapping
			// before the break, so templates from two mappings never mix.
			List<Integer> result = new ArrayList<Integer>();

			if (schemeConfig.getIssueTypes() != null) {

				for (int i = 0; i < schemeConfig.getIssueTypes().length; i++) {

					// equals is called on the path value here, so a stored mapping with a null id
					// simply does not match.
					if (issueTypeId.equals(schemeConfig.getIssueTypes()[i]
							.getId())) {

						if (null != schemeConfig.getIssueTypes()[i]
								.getTemplates()) {
							for (int j = 0; j < schemeConfig.getIssueTypes()[i]
									.getTemplates().length; j++) {
								result.add(schemeConfig.getIssueTypes()[i]
										.getTemplates()[j]);
							}
						}

						// A request with null templates leaves the matched mapping with a copy of
						// its current ids.
						if (null != schemeUpdateIssueTypeMappingResource
								.getTemplates()) {
							for (int x = 0; x < schemeUpdateIssueTypeMappingResource
									.getTemplates().length; x++) {
								result.add(schemeUpdateIssueTypeMappingResource
										.getTemplates()[x]);
							}
						}

						Integer[] templateList = new Integer[result.size()];
						result.toArray(templateList);

						schemeConfig.getIssueTypes()[i]
								.setTemplates(templateList);
						// Only the first match is changed; any later mapping with the same id
						// keeps its templates.
						break;
					}
				}
			}

			String resultJsonConfig = gson.toJson(schemeConfig);

			try {
				scheme = xporterSchemeAOService.update(id, scheme.getName(),
						scheme.getDescription(), resultJsonConfig);
				return Response.status(200).entity(schemeConfig).build();
			} catch (Exception se) {
				LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, se);
				return Response
						.status(500)
						.entity(
								Message.create(
										i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
										i18n.getText("jiraxporter.admin.permissions.action.scheme.error.duplicate")))
						.build();
			}
		} catch (Exception e) {
			LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, e);
			return Response
					.status(500)
					.entity(
							Message.create(
									i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
									i18n.getText(JIRAXPORTER_COMMON_SQL_ERROR)))
					.build();
		}

	}

	/**
	 * DELETE /templates/{templateId} is an overload of the PUT method above, told apart by HTTP
	 * method and path. It removes the template id from the first mapping whose id matches.
	 */
	@DELETE
	@Path("/{id}/config/issuetypes/{issueTypeId}/templates/{templateId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateIssueTypesMappging(@PathParam("id") final Integer id,
			@PathParam("issueTypeId") final String issueTypeId,
			@PathParam("templateId") final Integer templateId) {

		try {
			if (xporterSchemeAOService.getByID(id) == null) {
				return Response
						.status(Response.Status.NOT_FOUND)
						.entity(
								Message.create(
										i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
										i18n.getText(JIRAXPORTER_ADMIN_PERMISSIONS_ACTION_SCHEME_DELETE_ERROR_ABSENT)))
										.build();
			}
			XporterScheme scheme = xporterSchemeAOService.getByID(id);

			Gson gson = new Gson();
			SchemeConfig schemeConfig = gson.fromJson(scheme.getConfig(),
					SchemeConfig.class);
			if (null == schemeConfig) {
				schemeConfig = new SchemeConfig();
			}

			List<Integer> result = new ArrayList<Integer>();

			if (schemeConfig.getIssueTypes() != null) {

				for (int i = 0; i < schemeConfig.getIssueTypes().length; i++) {

					// Unlike the PUT overload, equals is called on the stored id, so a mapping
					// with a null id throws before a match is found and the request gets 500.
					if (schemeConfig.getIssueTypes()[i].getId().equals(
							issueTypeId)) {

						if (null != schemeConfig.getIssueTypes()[i]
								.getTemplates()) {
							for (int j = 0; j < schemeConfig.getIssueTypes()[i]
									.getTemplates().length; j++) {
								// Comparing intValue avoids Integer identity comparison and drops
								// every occurrence: removing 4 from [4, 7, 4] leaves [7]. A null
								// entry in the stored templates throws here.
								if (templateId.intValue() != schemeConfig
										.getIssueTypes()[i].getTemplates()[j]
												.intValue()) {
									result.add(schemeConfig.getIssueTypes()[i]
											.getTemplates()[j]);
								}
							}
						}

						Integer[] templateList = new Integer[result.size()];
						result.toArray(templateList);

						schemeConfig.getIssueTypes()[i]
								.setTemplates(templateList);
						break;
					}
				}
			}

			String resultJsonConfig = gson.toJson(schemeConfig);

			try {
				scheme = xporterSchemeAOService.update(id, scheme.getName(),
						scheme.getDescription(), resultJsonConfig);
				return Response.status(200).entity(schemeConfig).build();
			} catch (Exception se) {
				LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, se);
				return Response
						.status(500)
						.entity(
								Message.create(
										i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
										i18n.getText("jiraxporter.admin.permissions.action.scheme.error.duplicate")))
						.build();
			}
		} catch (Exception e) {
			LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, e);
			return Response
					.status(500)
					.entity(
							Message.create(
									i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
									i18n.getText(JIRAXPORTER_COMMON_SQL_ERROR)))
					.build();
		}
	}

	/**
	 * GET /schemes lists every scheme as a full SchemeResource. For each scheme it makes one
	 * getProjectsBySchemeId call plus one ProjectManager lookup per linked project.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAll() {

		try {
			List<XporterScheme> schemes = xporterSchemeAOService.getAll();
			// Response.ok sets status 200 and the list as the entity in one call.
			return Response.ok(mapToSchemeResourceList(schemes)).build();
		} catch (Exception e) {
			LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, e);
			return Response
					.status(500)
					.entity(
							Message.create(
									i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
									i18n.getText(JIRAXPORTER_COMMON_SQL_ERROR)))
					.build();
		}

	}

	/**
	 * GET /schemes/ProjectRoles lists every Jira project role as an id and name pair, so clients
	 * can choose values for the roles section of a config.
	 */
	@GET
	@Path("/ProjectRoles")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllProjectRoles() {

		try {
			Collection<ProjectRole> roles = projectRoleManager
					.getProjectRoles();
			return Response.ok(mapProjectRoleResourceList(roles)).build();
		} catch (Exception e) {
			LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, e);
			return Response
					.status(500)
					.entity(
							Message.create(
									i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
									i18n.getText(JIRAXPORTER_COMMON_SQL_ERROR)))
					.build();
		}
	}

	/**
	 * GET /schemes/Groups lists every group by name only; these names are the strings that
	 * updateGroups stores.
	 */
	@GET
	@Path("/Groups")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllGroups() {

		try {
			Collection<Group> groups = groupManager.getAllGroups();
			return Response.ok(mapGroupResourceList(groups)).build();
		} catch (Exception e) {
			LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, e);
			return Response
					.status(500)
					.entity(
							Message.create(
									i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
									i18n.getText(JIRAXPORTER_COMMON_SQL_ERROR)))
					.build();
		}
	}

	/**
	 * GET /schemes/IssuesTypes turns each issue type into an IssueTypeJsonBean with its id,
	 * translated name, description and an absolute icon URL. Its ids are the values that
	 * issue-type mappings are matched against.
	 */
	@GET
	@Path("/IssuesTypes")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllIssuesTypes() {
		try {
			Collection<IssueType> issuesTypes = ComponentAccessor
					.getConstantsManager().getAllIssueTypeObjects();
			
			I18nHelper i18nHelper = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
			Locale locale = i18nHelper.getLocale();
			
			List<IssueTypeJsonBean> issueBeanList = new ArrayList<IssueTypeJsonBean>();
			
			// The base URL is read once per request and reused for every icon.
			String baseUrl = applicationProperties.getString("jira.baseurl");
			
			for (IssueType issueType : issuesTypes) {
				IssueTypeJsonBean newEntry = new IssueTypeJsonBean();
				newEntry.setId(issueType.getId());
				newEntry.setName(issueType.getNameTranslation(locale.getCountry()));
				newEntry.setDescription(issueType.getDescription());
				
				// The icon path is appended to the base URL exactly as returned, with no separator
				// added and no check that the path is relative.
				newEntry.setIconUrl(baseUrl + issueType.getIconUrl());
				issueBeanList.add(newEntry);
			}

			return Response.ok(issueBeanList).build();
		} catch (Exception e) {
			// Any failure here, including one from the translation or constants lookups, is
			// answered with the SQL error text.
			LOGGER.error("Exception has ocurred.", e);
			return Response
					.status(500)
					.entity(
							Message.create(
									i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
									i18n.getText(JIRAXPORTER_COMMON_SQL_ERROR)))
					.build();
		}
	}

	/**
	 * POST /schemes/{id}/projects links the scheme to each listed project. The links are written
	 * only if the caller can administer every one of those projects. It then returns the scheme's
	 * full resource, including its updated project list.
	 */
	@POST
	@Path("/{id}/projects")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response assignProjects(@PathParam("id") final Integer schemeId,
			final SchemeProjectResource schemeProjectResource) {
		try {

			Long[] projects = schemeProjectResource.getProjects();

			// The permission loop finishes before any link is written, so a single project the
			// caller cannot administer gives 403 and nothing changes. A null projects array throws
			// here and becomes a 500.
			for (Long projectId : projects) {
				if (!XporterProjectSchemeService.canAdministerProject(projectManager, projectId)) {
					return Response.status(Response.Status.FORBIDDEN).build();
				}
			}
			// Links are written one project at a time, so a failure partway returns 500 while the
			// links already written stay in place.
			for (Long projectId : projects) {
				try {
					// addSchemeToProject takes an array of scheme ids, so this scheme is wrapped
					// in a one-element array.
					xporterSchemeAOService.addSchemeToProject(projectId,
							new Integer[] { schemeId });
				} catch (Exception e) {
					LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, e);
					return Response
							.status(500)
							.entity(
									Message.create(
											i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
											i18n.getText("jiraxporter.admin.project.scheme.action.scheme.addtoproject.error")))
							.build();
				}
			}

			// The scheme is looked up only after the links are written, so an unknown schemeId
			// gets 404 after addSchemeToProject has already run for every project.
			if (xporterSchemeAOService.getByID(schemeId) != null) {
				XporterScheme xporterScheme = xporterSchemeAOService
						.getByID(schemeId);
				SchemeConfig schemeConfig = buildSchemeConfig(xporterScheme);
				ProjectResource[] projectResource = loadProjectRoles(schemeId);
				return Response
						.status(200)
						.entity(
								mapToSchemeResource(xporterScheme,
										schemeConfig, projectResource)).build();
			} else {
				return Response
						.status(Response.Status.NOT_FOUND)
						.entity(
								Message.create(
										i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
										i18n.getText(JIRAXPORTER_ADMIN_PERMISSIONS_ACTION_SCHEME_DELETE_ERROR_ABSENT)))
										.build();
			}

		} catch (Exception e) {
			LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, e);
			return Response
					.status(500)
					.entity(
							Message.create(
									i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),
									i18n.getText(JIRAXPORTER_COMMON_SQL_ERROR)))
					.build();
		}
	}

	/**
	 * Builds a list of {@link com.soldara.jiraxporter.rest.entities.SchemeResource}s 
	 * from a given list of {@link com.soldara.jiraxporter.ao.entity.XporterScheme}s.
	 * 
	 * @param inList A list of {@link com.soldara.jiraxporter.ao.entity.XporterScheme}.
	 * @return list of {@link com.soldara.jiraxporter.rest.entities.SchemeResource}.
	 */
	private List<SchemeResource> mapToSchemeResourceList(List<XporterScheme> inList) {
		List<SchemeResource> result = new ArrayList<SchemeResource>();

		SchemeConfig config;
		// Each scheme gets its own project lookup and config parse; a scheme with a null config
		// string yields a resource with a null config.
		for (XporterScheme xporterScheme : inList) {
			ProjectResource[] finalProjectResources = loadProjectRoles(xporterScheme.getID());
			config = buildSchemeConfig(xporterScheme);
			result.add(mapToSchemeResource(xporterScheme, config, finalProjectResources));
		}

		return result;
	}

	/**
	 * Turns the project ids linked to a scheme into ProjectResources with name, key and avatar id.
	 * The ids come from the AO store in the order it returns them.
	 */
	private ProjectResource[] loadProjectRoles(int id) {
		Long[] projectIds = xporterSchemeAOService.getProjectsBySchemeId(id);
		List<ProjectResource> projectResources = new ArrayList<ProjectResource>();

		for (int i = 0; i < projectIds.length; i++) {

			Project project = projectManager
					.getProjectObj(projectIds[i]);

			// Ids that ProjectManager cannot resolve are skipped, so the result can be shorter
			// than the list of stored links.
			if (project != null) {
				projectResources.add(new ProjectResource(projectIds[i],
						project.getName(), project.getKey(), project.getAvatar()
						.getId()));
			}

		}

		ProjectResource[] finalProjectResources = new ProjectResource[projectResources
		                                                              .size()];
		projectResources.toArray(finalProjectResources);
		return finalProjectResources;
	}

	/**
	 * Builds a {@link com.soldara.jiraxporter.rest.entities.SchemeResource} from a given
	 * {@link com.soldara.jiraxporter.ao.entity.XporterScheme}.
	 * 
	 * @param xporterScheme A {@link com.soldara.jiraxporter.ao.entity.XporterScheme}.
	 * @return A
	 *         {@link com.soldara.jiraxporter.rest.entities.SchemeResource}
	 */
	private SchemeResource mapToSchemeResource(
			XporterScheme xporterScheme, SchemeConfig config, ProjectResource[] projectResources) {

		// Creation and last-update dates are passed both as raw values and as strings formatted
		// with CONST_DATE_FORMAT. The formatting calls need both dates to be present.
		final SchemeResource result = new SchemeResource(xporterScheme.getID(),
				xporterScheme.getName(), xporterScheme.getUsername(),
				xporterScheme.getDescription(), xporterScheme.getCreationDate(),
				XporterConstants.CONST_DATE_FORMAT.format(xporterScheme
						.getCreationDate()),
				xporterScheme.getLastUpdateDate(),
				XporterConstants.CONST_DATE_FORMAT.format(xporterScheme
						.getLastUpdateDate()), config, projectResources);

		return result;
	}

	/**
	 * Builds a list of
	 * {@link com.soldara.jiraxporter.rest.entities.ProjectRoleResource}s from a
	 * given list of {@link com.atlassian.jira.security.roles.ProjectRole}s.
	 * 
	 * @param projectRoles
	 *            A list of
	 *            {@link com.atlassian.jira.security.roles.ProjectRole}.
	 * @return list of
	 *         {@link com.soldara.jiraxporter.rest.entities.ProjectRoleResource}
	 *         .
	 */
	private List<ProjectRoleResource> mapProjectRoleResourceList(
			Collection<ProjectRole> projectRoles) {
		List<ProjectRoleResource> result = new ArrayList<ProjectRoleResource>();

		for (ProjectRole projectRole : projectRoles) {
			result.add(mapProjectRoleResource(projectRole));
		}

		return result;
	}

	/**
	 * Builds a
	 * {@link com.soldara.jiraxporter.rest.entities.ProjectRoleResource} from a
	 * given
	 * {@link com.atlassian.jira.security.roles.ProjectRole}.
	 * 
	 * @param projectRole
	 *            A
	 *            {@link com.atlassian.jira.security.roles.ProjectRole}.
	 * @return A
	 *         {@link com.soldara.jiraxporter.rest.entities.ProjectRoleResource}
	 */
	private ProjectRoleResource mapProjectRoleResource(ProjectRole projectRole) {

		final ProjectRoleResource result = new ProjectRoleResource(
				projectRole.getId(), projectRole.getName());

		return result;
	}

	/**
	 * Builds a list of
	 * {@link com.soldara.jiraxporter.rest.entities.GroupResource}s from a
	 * given list of {@link com.atlassian.crowd.embedded.api.Group}s.
	 * 
	 * @param groups
	 *            A list of {@link com.atlassian.crowd.embedded.api.Group}.
	 * @return list of {@link com.soldara.jiraxporter.rest.entities.GroupResource} .
	 */
	private List<GroupResource> mapGroupResourceList(Collection<Group> groups) {
		List<GroupResource> result = new ArrayList<GroupResource>();

		for (Group group : groups) {
			result.add(mapGroupResource(group));
		}

		return result;
	}

	/**
	 * Builds a
	 * {@link com.soldara.jiraxporter.rest.entities.GroupResource} from a
	 * given
	 * {@link com.atlassian.crowd.embedded.api.Group}.
	 * 
	 * @param group
	 *            A {@link com.atlassian.crowd.embedded.api.Group}.
	 * @return A {@link com.soldara.jiraxporter.rest.entities.GroupResource}
	 */
	private GroupResource mapGroupResource(Group group) {

		final GroupResource result = new GroupResource(group.getName());

		return result;
	}

	/**
	 * Parses the stored config string as it is. Unlike the edit endpoints, there is no fallback to
	 * an empty SchemeConfig, so a null config string gives null.
	 */
	private SchemeConfig buildSchemeConfig(XporterScheme scheme) {
		Gson gson = new Gson();
		return gson.fromJson(scheme.getConfig(), SchemeConfig.class);
	}

	/**
	 * This overload is told apart by parameter type: it turns a SchemeConfig back into the string
	 * form the store keeps.
	 */
	private String buildSchemeConfig(SchemeConfig schemeConfig) {
		Gson gson = new Gson();
		return gson.toJson(schemeConfig);
	}

}
