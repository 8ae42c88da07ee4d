/*
 * Serves the REST endpoints under /templates that manage export templates: upload, create, update,
 * download, delete, and reading or editing each template's scopes. An upload through createFile is
 * written under a random id into the tmp folder in the Jira home, and that id is returned to the
 * client. create or update then receives the id, moves the file into the ExporterTemplates folder,
 * and parses it with Aspose (as an Excel workbook for .xlsx/.xlsm, otherwise as a Word document)
 * to collect its used mappings. Template metadata is saved through the template AO service. Scopes
 * are stored as a JSON map from scope id to boolean and are shown under localized labels; the
 * ALMWORKS_STRUCTURE scope appears only when StructureAccessor reports it present. Deleting a
 * template first removes its id from every scheme configuration that references it.
 */
package com.soldara.jiraxporter.rest.services;

import com.aspose.cells.Workbook;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldara.jiraxporter.action.XporterTemplatesAdmin;
import com.soldara.jiraxporter.ao.entity.XporterScheme;
import com.soldara.jiraxporter.ao.entity.XporterStoreTemplate;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.ao.service.XporterSchemeAOService;
import com.soldara.jiraxporter.ao.service.XporterStoreTemplateAOService;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils.AsposeExcelUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.AsposeWordUtils;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.integration.structure.StructureAccessor;
import com.soldara.jiraxporter.json.config.IssueTypeMapping;
import com.soldara.jiraxporter.json.config.SchemeConfig;
import com.soldara.jiraxporter.rest.entities.Message;
import com.soldara.jiraxporter.rest.entities.SchemeResource;
import com.soldara.jiraxporter.rest.entities.TemplateCreateResource;
import com.soldara.jiraxporter.rest.entities.TemplateResource;
import com.soldara.jiraxporter.utils.TemplateScopes;
import com.soldara.jiraxporter.utils.XporterConstants;
import com.soldara.jiraxporter.utils.XporterUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

@Path("/templates")
public class XporterTemplatesService {
	private static final Logger LOGGER = Logger.getLogger(XporterTemplatesService.class);

	private XporterTemplateAOService xporterTemplateService;
	private XporterStoreTemplateAOService xporterStoreTemplateAOService;
	private XporterSchemeAOService xporterSchemeAOService;
	private final ProjectManager projectManager;
	private final I18nResolver i18n;

	/**
	 * All collaborators come in through this constructor: template records, store-installed
	 * template entries and schemes each have their own AO service.
	 */
	public XporterTemplatesService(final XporterTemplateAOService xporterTemplateService,
			final I18nResolver i18n, final XporterStoreTemplateAOService xporterStoreTemplateAOService,
			final XporterSchemeAOService xporterSchemeAOService, ProjectManager projectManager) {
		this.xporterTemplateService = xporterTemplateService;
		this.i18n = i18n;
		this.xporterStoreTemplateAOService = xporterStoreTemplateAOService;
		this.xporterSchemeAOService = xporterSchemeAOService;
		this.projectManager = projectManager;
	}

	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response create(final TemplateCreateResource newTemplate) throws IOException {

		LOGGER.debug("Name: " + newTemplate.getName());
		LOGGER.debug("Description: " + newTemplate.getDescription());
		LOGGER.debug("FileName: " + newTemplate.getFileName());
		LOGGER.debug("FileId: " + newTemplate.getFileId());
		LOGGER.debug("selectedScopes: " + newTemplate.getSelectedScopes());
		// Checks run in order: template name, then display file name, then extension. A request
		// failing several of them gets only the first matching message.
		if (xporterTemplateService.exists(newTemplate.getName())) {
			return Response
					.status(Status.CONFLICT)
					.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n
							.getText("jiraxporter.admin.templatemanagement.message.template.create.error.template.duplicate"))).build();
		} else {
			if (xporterTemplateService.existsFile(newTemplate.getFileName())) {
				return Response
						.status(Status.CONFLICT)
						.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n
								.getText("jiraxporter.admin.templatemanagement.message.template.create.error.file.duplicate"))).build();
			} else {
				// An unsupported extension is reported as 500 rather than 409, and nothing has
				// been moved yet at this point.
				if (!validateTemplateExtension(newTemplate.getFileName())) {
					return Response.status(Status.INTERNAL_SERVER_ERROR)
							.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n.getText("jiraxporter.admin.templatemanagement.message.template.create.error.invalidfile"))).build();
				} else {
					// The random UUID becomes both the on-disk file name in the templates folder
					// and the fileId stored with the record, so the user's file name never touches
					// the file system.
					String uniqueTemplateID = UUID.randomUUID().toString();
					// buildFilePath throws IllegalArgumentException for an id that resolves
					// outside the tmp folder, and nothing in this method catches it.
					String fileToMovePath = buildFilePath(newTemplate.getFileId());

					LOGGER.debug("File to move: "+fileToMovePath);

					File fileToMove = new File(fileToMovePath);

					String fileTargetPath = (buildTemplatesPath() + uniqueTemplateID);

					LOGGER.debug("File target path : "+fileTargetPath);

					File fileTarget = new File(fileTargetPath);

					// A directory already sitting at the target path aborts with a Message body. A
					// failed rename just below returns a plain localized string instead.
					if (fileTarget.exists() && fileTarget.isDirectory()) {
						return Response.status(Status.INTERNAL_SERVER_ERROR).entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n
								.getText("jiraxporter.admin.templatemanagement.message.template.create.error"))).build();
					} else if (!fileToMove.renameTo(fileTarget)) {
						return Response.status(Status.INTERNAL_SERVER_ERROR).entity(i18n.getText("jiraxporter.admin.templatemanagement.message.template.create.error")).build();
					} else {
						// Every TemplateScopes id gets an entry: true when one of the selected
						// strings equals that scope's localized label, otherwise false. With
						// scopes A, B, C and only B's label selected, the map is {A:false, B:true,
						// C:false}. Selected values must be labels in the current locale, not ids.
						Map<String, Boolean> scopes = new HashMap<String, Boolean>();
						for(TemplateScopes temp : TemplateScopes.values()) {
							for (String scope : newTemplate.getSelectedScopes()) {
								if(scope.equals(i18n.getText(temp.getScope()))) {
									scopes.put(temp.getId(), true);
								}
							}
							if(null == scopes.get(temp.getId())) {
								scopes.put(temp.getId(), false);
							}
						}
						try {
							List<String> usedMappings;

							// Only .xlsx and .xlsm are opened as workbooks; every other extension
							// that passed validateTemplateExtension is opened as a Word document.
							String extension = XporterUtils.getTemplateExtension(newTemplate.getFileName());

							if(".XLSX".equalsIgnoreCase(extension) || ".XLSM".equalsIgnoreCase(extension)) {
								usedMappings = AsposeExcelUtils.getUsedMappings(new Workbook(fileTargetPath),false);
							} else {
								usedMappings = AsposeWordUtils.getUsedMappings(new com.aspose.words.Document(fileTargetPath),false);
							}

							// A null description is stored as an empty string.
							xporterTemplateService.create(newTemplate.getName(), (newTemplate.getDescription()!=null?newTemplate.getDescription():""),
									newTemplate.getFileName(), uniqueTemplateID, scopes, usedMappings);
						} catch (Exception se) {
							LOGGER.error("A sql exception has occured.", se);
							return Response.status(Status.INTERNAL_SERVER_ERROR)
									.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n.getText("jiraxporter.common.general.error.task"))).build();
						}

						return Response.status(Status.OK).build();
					}
				}
			}
		}
	}

	@DELETE
	@Path("/{id}")
	public Response delete(@PathParam("id") final Integer templateId) throws IOException {
		try {
			if (xporterTemplateService.getByID(templateId) != null) {
				// If scheme cleanup fails, its 500 response is returned as-is and the template is
				// left untouched.
				Response respToreturn = deleteTemplateOnSchemes((long)templateId);
				if (respToreturn.getStatus() != Status.OK.getStatusCode()) {
					return respToreturn;
				}
				XporterTemplate template = xporterTemplateService.getByID(templateId);

				String fileTargetPath = (buildTemplatesPath() + (template.getFileId()));

				File fileToDelete = new File(fileTargetPath);

				// File.delete's result is ignored, so a file that cannot be removed does not
				// change the 200 response.
				xporterTemplateService.delete(template);
				xporterStoreTemplateAOService.delete(template.getFileId());
				
				fileToDelete.delete();
				// Here respToreturn is the 200 response from deleteTemplateOnSchemes.
				return respToreturn;

			} else {
				return Response
						.status(Status.NOT_FOUND)
						.entity(Message.create(i18n.getText("jiraxporter.common.message.error"),
								i18n.getText("jiraxporter.admin.templatemanagement.message.template.delete.error.absent"))).build();
			}
		} catch (Exception e) {
			LOGGER.error("A sql exception has occured.", e);
			return Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n.getText("jiraxporter.common.sql.error"))).build();
		}
	}

	@GET
	@Path("/{id}")
	public Response get(@PathParam("id") final Integer id) throws IOException {
		// The record is looked up twice: once to test existence and once to map it.
		if (xporterTemplateService.getByID(id) != null) {
			return Response.status(Status.OK)
					.entity(mapToTemplateResource(xporterTemplateService.getByID(id))).build();
		} else {
			return Response
					.status(Status.NOT_FOUND)
					.entity(Message.create(i18n.getText("jiraxporter.common.message.error"),
							i18n.getText("jiraxporter.admin.templatemanagement.message.template.delete.error.absent"))).build();
		}
	}

	@GET
	@Path("/fromstore")
	public Response getInstalledFromStore() {
		return Response.status(Status.OK)
				.entity(xporterStoreTemplateAOService.getAll()).build();
	}

	@GET
	@Path("/{id}/file")
	public Response getFile(@PathParam("id") final Integer id) {
		try {
			if (xporterTemplateService.getByID(id) == null) {
				return Response
						.status(Status.NOT_FOUND)
						.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n
								.getText("jiraxporter.admin.permissions.action.scheme.delete.error.absent"))).build();
			} else {

				XporterTemplate template = xporterTemplateService.getByID(id);

				String fileTargetPath = (buildTemplatesPath() + (template.getFileId()));

				File fileToDownload = new File(fileTargetPath);
				String encodedFileName = StaticAccessor.encodeURIComponent(template.getFilename());
				try {
					// The extension is the text after the last dot, uppercased: "Report.v2.docx"
					// gives "DOCX". With no dot, lastIndexOf returns -1, so the whole name is
					// used.
					String extension = template.getFilename().substring(template.getFilename().lastIndexOf(".") + 1, template.getFilename().length()).toUpperCase();
					return Response
							.status(Status.OK)
							.entity(fileToDownload)
							.header("Content-Disposition", "attachment; filename*=utf-8''"+encodedFileName+";filename="+encodedFileName)
							.type(XporterUtils.getContentType(extension, "." + extension))
							.build();
				} catch (Exception e) {
					return Response
							.status(Status.INTERNAL_SERVER_ERROR)
							.build();
				}
			}
		} catch (Exception e) {
			LOGGER.error("A sql exception has occured.", e);
			return Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n.getText("jiraxporter.common.sql.error"))).build();
		}
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/{id}")
	public Response update(final TemplateCreateResource newTemplate, @PathParam("id") final Integer id) throws IOException {

		LOGGER.debug("Template ID: " + id);
		LOGGER.debug("Name: " + newTemplate.getDescription());
		LOGGER.debug("Description: " + newTemplate.getDescription());
		LOGGER.debug("FileName: " + newTemplate.getFileName());
		LOGGER.debug("FileId: " + newTemplate.getFileId());

		// The extension is rejected only when both fileName and fileId are non-empty, so a request
		// with an empty file name passes as a metadata-only update.
		if(!validateTemplateExtension(newTemplate.getFileName()) && !"".equals(newTemplate.getFileName()) && !"".equals(newTemplate.getFileId())) {
			return Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n.getText("jiraxporter.admin.templatemanagement.message.template.create.error.invalidfile"))).build();
		}

		try {
			if (xporterTemplateService.getByID(id) != null) {

				XporterTemplate template = xporterTemplateService.getByID(id);
				List<String> usedMappings = null;
				// A duplicate-name conflict applies only when the name actually changes.
				if (!template.getName().equals(newTemplate.getName()) && xporterTemplateService.exists(newTemplate.getName())) {
					return Response
							.status(Status.CONFLICT)
							.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n
									.getText("jiraxporter.admin.templatemanagement.message.template.create.error.template.duplicate")))
									.build();
				}
				// The file is replaced only when a non-blank fileId was sent; otherwise
				// usedMappings stays null.
				if (newTemplate.getFileId()!=null&&!"".equals(newTemplate.getFileId().trim())) {	

					// A duplicate-file-name conflict likewise applies only when the display file
					// name changes.
					if (!template.getFilename().equals(newTemplate.getFileName())
							&& xporterTemplateService.existsFile(newTemplate.getFileName())) {
						return Response
								.status(Status.CONFLICT)
								.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n
										.getText("jiraxporter.admin.templatemanagement.message.template.create.error.file.duplicate")))
										.build();
					} else {

						String fileToMovePath = buildFilePath(newTemplate.getFileId());

						LOGGER.debug("File to move: "+fileToMovePath);

						File fileToMove = new File(fileToMovePath);

						// The target is the template's current fileId, so new content overwrites
						// the old file in place, and REPLACE_EXISTING lets the move succeed over
						// it.
						String fileTargetPath = (buildTemplatesPath() + (template.getFileId()));

						LOGGER.debug("File target path : "+fileTargetPath);

						File fileTarget = new File(fileTargetPath);

						// An empty stored fileId makes the target the templates folder itself.
						// That case is excluded from the directory check and left to the move.
						if (fileTarget.exists() && fileTarget.isDirectory()
								&& !fileTargetPath.equals(buildTemplatesPath())) {
							return Response
									.status(Status.INTERNAL_SERVER_ERROR)
									.entity(Message
											.create(i18n.getText("jiraxporter.common.message.error"), i18n
													.getText("jiraxporter.admin.templatemanagement.message.template.create.error")))
													.build();
						} else {
							try {
								java.nio.file.Files.move(fileToMove.toPath(), fileTarget.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
							} catch (IOException moveError) {
								return Response.status(Status.INTERNAL_SERVER_ERROR).entity("Error renaming file.").build();
							}
						}

						// Mappings are re-read from the moved file so the stored list matches the
						// new content.
						String extension = XporterUtils.getTemplateExtension(newTemplate.getFileName());
						if(".XLSX".equalsIgnoreCase(extension) || ".XLSM".equalsIgnoreCase(extension)) {
							usedMappings = AsposeExcelUtils.getUsedMappings(new Workbook(fileTargetPath),false);
						} else {
							usedMappings = AsposeWordUtils.getUsedMappings(new com.aspose.words.Document(fileTargetPath),false);
						}

					}
				} 
				try {
					// The file name is passed only when a fileId was sent; the fourth argument is
					// always null here.
					xporterTemplateService.update(id, newTemplate.getName(), newTemplate.getDescription(),
							(newTemplate.getFileId() != null ? newTemplate.getFileName() : null), null,
							(usedMappings != null ? usedMappings : null));
					// Any difference in file name, including a request with no file name at all
					// (equals(null) is false), removes the store entry for this template's fileId.
					if(!template.getFilename().equals(newTemplate.getFileName())) {
						xporterStoreTemplateAOService.delete(template.getFileId());
					}
				} catch (Exception se) {
					LOGGER.error("A sql exception has occured.", se);
					return Response.status(Status.INTERNAL_SERVER_ERROR)
							.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n.getText("jiraxporter.common.general.error.task")))
							.build();
				}
				return Response.status(Status.OK).entity(mapToTemplateResource(template)).build();
			} else {
				return Response
						.status(Status.NOT_FOUND)
						.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n
								.getText("jiraxporter.admin.permissions.action.scheme.delete.error.absent")))
								.build();
			}
		} catch (Exception e) {
			LOGGER.error("A sql exception has occured.", e);
			return Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n.getText("jiraxporter.common.sql.error"))).build();
		}
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAll() {

		try {
			// Errors while loading are reported with the SQL error message.
			List<XporterTemplate> templates = xporterTemplateService.getAll();

			List<TemplateResource> result = mapToTemplateResourceList(templates);

			return Response.ok(result).build();
		} catch (Exception e) {
			LOGGER.error("A sql exception has occured.", e);
			return Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n.getText("jiraxporter.common.sql.error"))).build();
		}
	}

	@GET
	@Path("/byScope/{scope}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTemplateByScope(@PathParam("scope") String scope) {

		List<XporterTemplate> templates;
		List<XporterTemplate> filteredTemplates;
		try {
			templates = xporterTemplateService.getAll();

			if ("[0]".equals(scope)) {
				filteredTemplates = templates;
			} else {
				filteredTemplates = new ArrayList<>();
				List<String> filterScopes = new Gson().fromJson(scope, new TypeToken<ArrayList<String>>() {}.getType());				
				Map<String,Boolean> currentScopes;
				for (XporterTemplate template : templates) {
					currentScopes = new Gson().fromJson(template.getScopes(), new TypeToken<HashMap<String, Boolean>>() {}.getType());
					// Templates with no stored scopes pass every filter.
					if(currentScopes==null) {
						filteredTemplates.add(template);
					} else {
						// A template is kept when any requested id is true in its stored map, or
						// when all its stored flags are true. With stored {x:true, y:false}, the
						// filter ["x"] keeps it and ["y"] drops it. An empty filter array keeps
						// only templates with null scopes.
						for (String scopeId : filterScopes) {
							if ((null!=currentScopes.get(scopeId) && currentScopes.get(scopeId))||
									(templateIsEverywhere(currentScopes))) {
								filteredTemplates.add(template);
								break;
							}
						}
					}
				}
			}

		} catch (Exception e) {
			LOGGER.error("A sql exception has occured.", e);
			return Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n.getText("jiraxporter.common.sql.error"))).build();
		}

		// Mapping happens outside the try, so an exception while building resources leaves this
		// method uncaught.
		List<TemplateResource> result = mapToTemplateResourceList(filteredTemplates);

		return Response.ok(result).build();
	}

	/**
	 * True when no stored flag is false. That includes an empty map, so a template stored with {}
	 * counts as available in every scope.
	 */
	private boolean templateIsEverywhere(Map<String, Boolean> currentScopes) {
		Collection<Boolean> chkScopes = currentScopes.values();
		for (Boolean bool:chkScopes) {
			if (!bool) {
				return false;
			}
		}
		return true;
	}

	@GET
	@Path("/templateScopes")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTemplateScopes() {
		List<String> currentScopes;
		try {
			currentScopes = new ArrayList<String>();
			for(TemplateScopes temp : TemplateScopes.values()) {
				if (!TemplateScopes.ALMWORKS_STRUCTURE.equals(temp) || StructureAccessor.isStructurePresent()) {
					currentScopes.add(i18n.getText(temp.getScope()));
				}				
			}			
		} catch (Exception e) {
			LOGGER.error("A sql exception has occured.", e);
			return Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n.getText("jiraxporter.common.sql.error"))).build();
		}

		return Response.ok(currentScopes).build();
	}
	
	private List<TemplateResource> mapToTemplateResourceList(List<XporterTemplate> inList) {
		List<TemplateResource> result = new ArrayList<TemplateResource>();
		
		for (XporterTemplate xporterTempalate : inList) {
			result.add(mapToTemplateResource(xporterTempalate));
		}

		return result;
	}

	/**
	 * Converts a record into the REST resource, translating stored scope ids into localized
	 * labels.
	 */
	private TemplateResource mapToTemplateResource(final XporterTemplate xporterTemplate) {
		// fromStore is true whenever a store entry shares this template's fileId.
		final XporterStoreTemplate idTempStore = xporterStoreTemplateAOService.getByFileId(xporterTemplate.getFileId());
		Map<String, Boolean> resultScopes = new HashMap<String, Boolean>();
		Boolean fStore = false;
		Boolean defaultTemplate = false;
		if(idTempStore != null) {
			fStore = true;
		}
		// Templates whose fileId contains the preinstalled marker are flagged as defaults.
		if(xporterTemplate.getFileId().contains("Template-preinstalled-")) {
			defaultTemplate = true;
		}
		Map<String, Boolean> currentScopes = new Gson().fromJson(xporterTemplate.getScopes(), new TypeToken<HashMap<String, Boolean>>() {}.getType());
		// Null stored scopes mean every visible scope is enabled.
		if(currentScopes==null) {
			for(TemplateScopes temp : TemplateScopes.values()) {
				if (!TemplateScopes.ALMWORKS_STRUCTURE.equals(temp) || StructureAccessor.isStructurePresent()) {
					resultScopes.put(i18n.getText(temp.getScope()), true);
				}
			}
		} else {
			// Stored keys matching no TemplateScopes id are dropped. Enum scopes absent from the
			// stored map are left out here, whereas getTemplateLocations defaults them to true.
			for(String key : currentScopes.keySet()) {
				for(TemplateScopes temp : TemplateScopes.values()) {
					if(key.equals(temp.getId()) && (!TemplateScopes.ALMWORKS_STRUCTURE.equals(temp) || StructureAccessor.isStructurePresent())) {
						resultScopes.put(i18n.getText(temp.getScope()), currentScopes.get(key));
					}
				}
			}
		}
		// Both the raw dates and their CONST_DATE_FORMAT strings are included.
		TemplateResource result = new TemplateResource(xporterTemplate.getID(), xporterTemplate.getName(), xporterTemplate.getUsername(),
				xporterTemplate.getFilename(), xporterTemplate.getDescription(), xporterTemplate.getCreationDate(),
				XporterConstants.CONST_DATE_FORMAT.format(xporterTemplate.getCreationDate()), xporterTemplate.getLastUpdateDate(),
				XporterConstants.CONST_DATE_FORMAT.format(xporterTemplate.getLastUpdateDate()), xporterTemplate.getFileId(), fStore,
				resultScopes, defaultTemplate);
		return result;
	}

	@POST
	@Path("/file")
	public Response createFile(@Context HttpServletRequest request) throws IOException {

		InputStream is = null;

		// AJAX callers send the file as the raw request body; other callers send multipart form
		// data.
		boolean isAjax = "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
		if(!isAjax) {
			try {
				DiskFileItemFactory factory = new DiskFileItemFactory();
				ServletFileUpload upload = new ServletFileUpload(factory);
		
				List<FileItem> items = upload.parseRequest(request);
				Iterator<FileItem> iter = items.iterator();
				// The last non-form-field part wins. With none, is stays null and writeToFile
				// fails, which becomes a 500 below.
				while (iter.hasNext()) {
					FileItem item = iter.next();
					if(!item.isFormField()) {
						is = item.getInputStream();
					}
				}
			} catch (FileUploadException e1) {
				LOGGER.error("Unable to write template", e1);
				return Response.status(Status.INTERNAL_SERVER_ERROR).entity(i18n.getText("jiraxporter.admin.templatemanagement.message.template.upload.error")).build();
			}			
		} else {
			is = request.getInputStream();			
		}

		String templatesPath = buildTemplatesPath();
		
		File templatesDir = new File(templatesPath);
		
		// mkdir creates only the last folder level, so the Jira home itself must already exist.
		if (!templatesDir.exists()) {
			templatesDir.mkdir();
		}
		
		String tmpPath = buildTMPPath();
		
		File tmpDir = new File(tmpPath);
		
		if (!tmpDir.exists()) {
			tmpDir.mkdir();
		}
		
		// The id is a fresh UUID, so buildFilePath's containment check always passes for it.
		String fileId = UUID.randomUUID().toString();
		
		try {
			writeToFile(is, buildFilePath(fileId));
		} catch (Exception e) {
			LOGGER.error("Unable to write template", e);
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(i18n.getText("jiraxporter.admin.templatemanagement.message.template.upload.error")).build();
		}
		return Response.status(Status.OK).entity(fileId).build();
	}

	@DELETE
	@Path("/file/{fileId}")
	public Response deleteFile(@PathParam("fileId") final String fileId) throws IOException {
		LOGGER.debug("File start.");
		LOGGER.debug("File ID: " + fileId);
		try {

			File fileToDelete = new File(buildFilePath(fileId));

			if (fileToDelete.exists()) {
				fileToDelete.delete();
			}

		} catch (Exception e) {
			return Response.status(Status.INTERNAL_SERVER_ERROR).build();
		}
		return Response.status(Status.OK).build();
	}

	/**
	 * Resolves a fileId inside the tmp folder. Both paths are made absolute and normalized, and
	 * the target must lie strictly below the base. An id like "../ExporterTemplates/x" normalizes
	 * outside and is rejected, and an empty id equals the base and is rejected too.
	 */
	private String buildFilePath(String fileID) {
		StringBuffer path = new StringBuffer();

		String tmpPath = buildTMPPath();

		path.append(tmpPath).append(fileID);

		java.nio.file.Path base = java.nio.file.Paths.get(tmpPath).toAbsolutePath().normalize();
		java.nio.file.Path target = java.nio.file.Paths.get(path.toString()).toAbsolutePath().normalize();
		if (!target.startsWith(base) || target.equals(base)) {
			throw new IllegalArgumentException("Invalid file id: " + fileID);
		}

		return path.toString();
	}

	/**
	 * Builds "<jira home>/tmp/"; the trailing slash lets ids be appended directly.
	 */
	public static final String buildTMPPath() {
		StringBuffer path = new StringBuffer();

		String jiraHome = ComponentAccessor.getComponentOfType(JiraHome.class).getHomePath();

		LOGGER.debug("JIRA HOME: " + jiraHome);

		path.append(jiraHome).append("/tmp").append("/");

		return path.toString();
	}

	/**
	 * Builds "<jira home>/ExporterTemplates/", where stored template files are named by their
	 * fileId.
	 */
	public static String buildTemplatesPath() {
		StringBuffer path = new StringBuffer();

		String jiraHome = ComponentAccessor.getComponentOfType(JiraHome.class).getHomePath();

		LOGGER.debug("JIRA HOME: " + jiraHome);

		path.append(jiraHome).append("/ExporterTemplates").append("/");

		return path.toString();
	}

	/**
	 * Copies the stream in 1024-byte chunks. Errors are logged and rethrown so createFile can
	 * answer 500, and the input stream is not closed here.
	 */
	private void writeToFile(InputStream uploadedInputStream, String uploadedFileLocation) throws Exception {

		try {
			OutputStream out = new FileOutputStream(new File(uploadedFileLocation));
			int read = 0;
			byte[] bytes = new byte[1024];

			while ((read = uploadedInputStream.read(bytes)) != -1) {
				out.write(bytes, 0, read);
			}
			out.flush();
			out.close();
		} catch (Exception e) {
			LOGGER.error("Unable write file", e);
			throw e;
		}
	}

	@SuppressWarnings("unused")
	private String readFile(String fileName) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(XporterTemplatesAdmin.class.getClassLoader()
				.getResourceAsStream(fileName)));
		try {
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();

			while (line != null) {
				sb.append(line);
				sb.append("\n");
				line = br.readLine();
			}
			return sb.toString();
		} finally {
			br.close();
		}
	}
	
	/**
	 * Case-insensitive suffix match against XporterConstants.DOCEXTENSIONS; only the end of the
	 * name is examined.
	 */
	public boolean validateTemplateExtension(final String templateName){
		
		for (String docExtension : XporterConstants.DOCEXTENSIONS) {
			if(templateName.toLowerCase().endsWith(docExtension.toLowerCase())) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Removes a template id from every issue-type mapping of every scheme that references it, and
	 * answers 200 or a 500 Message.
	 */
	public Response deleteTemplateOnSchemes(final Long id) {
		try {
			XporterScheme[] schemesList = xporterSchemeAOService.getSchemesByTemplateId(id);
			for (XporterScheme curScheme : schemesList) {
				// Each scheme is reloaded by ID so its current config JSON is rewritten.
				XporterScheme scheme = xporterSchemeAOService.getByID(curScheme.getID());
				Gson gson = new Gson();
				SchemeConfig schemeConfig = gson.fromJson(scheme.getConfig(), SchemeConfig.class);
				IssueTypeMapping[] issueTypesInScheme = schemeConfig.getIssueTypes();
				for (IssueTypeMapping issueTypeMap: issueTypesInScheme) {
					// The list is copied because Arrays.asList is fixed-size and cannot remove.
					// removeAll with a singleton drops every occurrence, so [3,7,3] without 3
					// becomes [7].
					List<Integer> templatesInScheme = new ArrayList<>(Arrays.asList(issueTypeMap.getTemplates()));
					if (templatesInScheme.contains(id.intValue())) {
						templatesInScheme.removeAll(Collections.singleton(id.intValue()));
						issueTypeMap.setTemplates(templatesInScheme.toArray(new Integer[templatesInScheme.size()]));
					}
				}
				schemeConfig.setIssueTypes(issueTypesInScheme);
				// Every returned scheme is rewritten even if none of its mappings changed. A
				// failure midway leaves earlier schemes already updated.
				xporterSchemeAOService.update(scheme.getID(), scheme.getName(), scheme.getDescription(), gson.toJson(schemeConfig));
			}
		} catch (Exception e) {
			LOGGER.error("A sql exception has occured.", e);
			return Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n.getText("jiraxporter.common.sql.error"))).build();
		}
		return Response.status(Status.OK).build();
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/{id}/schemes")
	public Response getTemplateSchemes(@PathParam("id") final Integer id) throws IOException {
		if (xporterTemplateService.getByID(id) != null) {
			List<XporterScheme> inList = new ArrayList<XporterScheme>(Arrays.asList(xporterSchemeAOService.getSchemesByTemplateId((long)id)));
			// Conversion to SchemeResource is delegated to XporterProjectSchemeService's static
			// mapper, with the project manager passed along.
			List<SchemeResource> mapToSchemeResourceList = XporterProjectSchemeService.mapToSchemeResourceList(inList, xporterSchemeAOService, projectManager);
			return Response.status(Status.OK)
					.entity(mapToSchemeResourceList).build();
		} else {
			return Response
					.status(Status.NOT_FOUND)
					.entity(Message.create(i18n.getText("jiraxporter.common.message.error"),
							i18n.getText("jiraxporter.admin.templatemanagement.message.template.delete.error.absent"))).build();
		}
	}
	
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/scopes/{id}")
	public Response setTemplateLocations(@PathParam("id") final Integer id, final Map<String, Boolean> templateLocations) throws IOException {
		try {
			if(xporterTemplateService.getByID(id)!=null) {
				
				Map<String, Boolean> finalScopes = new HashMap<String, Boolean>();
				
				for(String key:templateLocations.keySet()) {
					for(TemplateScopes temp: TemplateScopes.values()) {
						if(key.equals(temp.getId())) {
							finalScopes.put(temp.getId(), templateLocations.get(key));
						}
					}
				}
				
				// A null result from editScopes is reported as the SQL error.
				XporterTemplate template = xporterTemplateService.editScopes(id, templateLocations);
				if(template!=null) {
					return Response.status(Status.OK).build();
				} else {
					return Response.status(Status.INTERNAL_SERVER_ERROR)
							.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n.getText("jiraxporter.common.sql.error"))).build();
				}
			} else {
				return Response.status(Status.NOT_FOUND)
						.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n.getText("jiraxporter.admin.permissions.action.scheme.delete.error.absent"))).build();
			}
		} catch (Exception e) {
			LOGGER.error("A sql exception has occured.", e);
			return Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n.getText("jiraxporter.common.sql.error"))).build();
		}
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/scopes/{id}")
	public Response getTemplateLocations(@PathParam("id") final Integer id) throws IOException {
		Map<String,Boolean> currScopes = new HashMap<String,Boolean>();
		Map<String,List<Object>> resultScopes = new HashMap<String,List<Object>>();
		if (xporterTemplateService.getByID(id) != null) {
			// Null stored scopes mean every visible scope is enabled.
			if(xporterTemplateService.getByID(id).getScopes()==null) {
				// Used by default
				for(TemplateScopes temp : TemplateScopes.values()) {
					if (!TemplateScopes.ALMWORKS_STRUCTURE.equals(temp) || StructureAccessor.isStructurePresent()) {
						List<Object> tempList = new ArrayList<>();
						tempList.add(i18n.getText(temp.getScope()));
						tempList.add(true);
						resultScopes.put(temp.getId(), tempList);
					}
				}
				return Response.status(Status.OK).entity(resultScopes).build();
			}
			// Stored flags take precedence, and visible scopes missing from storage default to
			// true. With enum ids x and y and stored {x:false}, the result is x:[label, false],
			// y:[label, true]. Stored keys matching no enum id are ignored.
			currScopes = new Gson().fromJson(xporterTemplateService.getByID(id).getScopes(), new TypeToken<HashMap<String, Boolean>>() {}.getType());			
			for(TemplateScopes temp : TemplateScopes.values()) {
				if (!TemplateScopes.ALMWORKS_STRUCTURE.equals(temp) || StructureAccessor.isStructurePresent()) {
					List<Object> tempList = new ArrayList<>();
					for(String key : currScopes.keySet()) {
						if(key.equals(temp.getId())) {
							tempList.add(i18n.getText(temp.getScope()));
							tempList.add(currScopes.get(key));
							resultScopes.put(temp.getId(), tempList);
						}
					}
					if(!resultScopes.containsKey(temp.getId())) {
						tempList.add(i18n.getText(temp.getScope()));
						tempList.add(true);
						resultScopes.put(temp.getId(), tempList);
					}
				}
			}
			return Response.status(Status.OK)
					.entity(resultScopes).build();
		} else {
			return Response.status(Status.NOT_FOUND)
					.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n.getText("jiraxporter.admin.templatemanagement.message.template.delete.error.absent")))
					.build();
		}
	}
}
