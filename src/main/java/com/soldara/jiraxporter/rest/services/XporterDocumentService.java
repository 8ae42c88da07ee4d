/*
 * Serves export files that were generated earlier and are stored under the JIRA home "tmp"
 * directory, and cancels bulk export tasks. getFile looks up the stored document record and builds
 * the file path from buildDocumentsPath plus the record's id and type. It checks that the
 * requester is the record's owner, removes records older than one day through deleteDocuments, and
 * then streams the file as a download. deleteDocuments and cancelTask both change the task
 * registry in the shared BulkExportManager singleton, and they use the same id for a document and
 * for its bulk export task.
 */
package com.soldara.jiraxporter.rest.services;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.base.Preconditions;
import com.soldara.jiraxporter.ao.entity.XporterDocument;
import com.soldara.jiraxporter.ao.service.XporterDocumentAOService;
import com.soldara.jiraxporter.component.bulkexport.BulkExportManager;
import com.soldara.jiraxporter.component.bulkexport.BulkExportProcess;
import com.soldara.jiraxporter.rest.entities.Message;
import com.soldara.jiraxporter.utils.XporterUtils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * REST webservice to get the documents stored in DB
 * 
 *
 */

@Path("/documents")
public class XporterDocumentService {

	private static final Logger LOGGER = Logger.getLogger(XporterDocumentService.class);
	private XporterDocumentAOService xporterDocumentService;
	private final UserManager userManager;
	private final I18nResolver i18n;

	public XporterDocumentService(XporterDocumentAOService xporterDocumentService, UserManager userManager,
			I18nResolver i18n) {
		this.xporterDocumentService = xporterDocumentService;
		this.userManager = Preconditions.checkNotNull(userManager);
		this.i18n = i18n;
	}

	/**
	 * Responsible to get the file
	 *
	 * @param documentId , the needed task id
	 * @return The document stream
	 * @throws IOException
	 */
	@GET
	@Path("/{docId}")
	@Produces({ MediaType.APPLICATION_OCTET_STREAM })
	public Response getFile(@PathParam("docId") String documentId) throws IOException {
		try {
			// A null lookup result goes to the 404 branch, which returns a localized JSON message
			// instead of the octet stream.
			if (xporterDocumentService.getByID(documentId) != null) {
				XporterDocument doc = xporterDocumentService.getByID(documentId);
				// Files on disk are named by document id and file type, not by the user-visible
				// file name: id "abc" with type "pdf" resolves to <jira home>/tmp/abc.pdf.
				String fileTargetPath = buildDocumentsPath() + doc.getDocumentId() + "." + doc.getFileType();
				File fileToDownload = new File(fileTargetPath);
				// File.length() returns 0 both for a missing file and for an empty one, so either
				// case yields 500.
				if (fileToDownload.length() == 0 || doc == null) {
					LOGGER.error(
							"Could not load requested file data from database and file system. Returning error code 500.");
					return Response.status(500).build();
				} else {
					// The owner comparison ignores case, and a null remote username never matches,
					// so anonymous callers get 403.
					if (!doc.getUsername().equalsIgnoreCase(userManager.getRemoteUsername())) {
						LOGGER.error(
								"The user requesting the file is not the same that created it. Returning error code 403.");
						return Response.status(403).build();
					} else {
						// delete documents older than one day
						try {
							// Cleanup runs on every authorized download. A request at noon uses
							// noon of the previous day as the cutoff. Failures are only logged, so
							// they never block the download.
							Calendar period = Calendar.getInstance();
							period.add(Calendar.DAY_OF_YEAR, -1);
							int deletedDocs = deleteDocuments(period.getTime());
							LOGGER.debug("Deleted " + deletedDocs + " old documents from database and file system.");
						} catch (Exception e) {
							LOGGER.warn("An error occured while deleting old documents from database and file system.",
									e);
						}

						// Word output keeps the template's extension when the template is .docm,
						// .dotx or .dotm, and XLSX keeps .xlsm. For example, type "docx" with
						// template ".DOTM" gives the ".DOTM" extension, while type "pdf" gives
						// ".pdf". Template extensions are compared with the leading dot, ignoring
						// case.
						String extension = "." + doc.getFileType();
						if ("DOCX".equals(doc.getFileType().toUpperCase()) && (".DOCM".equals(doc.getTemplateExt().toUpperCase())
								|| ".DOTX".equals(doc.getTemplateExt().toUpperCase()) || ".DOTM".equals(doc.getTemplateExt().toUpperCase()))) {
							extension = doc.getTemplateExt();
						} else if("XLSX".equals(doc.getFileType().toUpperCase()) && ".XLSM".equals(doc.getTemplateExt().toUpperCase())) {
							extension = doc.getTemplateExt();
						}
						
						// The content type is chosen from the upper-cased file type together with
						// the extension picked above.
						return Response.status(200).entity(fileToDownload)
								.header("Content-Disposition", "attachment; filename=" + doc.getFileName() + extension)
								.type(XporterUtils.getContentType(doc.getFileType().toUpperCase(), extension)).build();
					}
				}
			} else {
				return Response.status(Response.Status.NOT_FOUND)
						.entity(Message.create(
								i18n.getText("jiraxporter.common.message.error"),
								i18n.getText("jiraxporter.admin.permissions.action.scheme.delete.error.absent")))
						.type(MediaType.APPLICATION_JSON).build();
			}
		} catch (Exception e) {
			// Any exception here, including a failed lookup, is turned into a 500 with the generic
			// SQL error text.
			LOGGER.error("An error occured while getting document file. Returning error code 500.", e);
			return Response.status(500)
					.entity(Message.create(i18n.getText("jiraxporter.common.message.error"), i18n.getText("jiraxporter.common.sql.error")))
					.type(MediaType.APPLICATION_JSON).build();
		}
	}

	@SuppressWarnings("deprecation")
	public int deleteDocuments(Date timeFrame) throws IOException {
		// Returns 0 when the service returns null or an empty list.
		List<XporterDocument> doc = xporterDocumentService.getAllBelowTimeFrame(timeFrame);
		int deleted = 0;
		if (doc != null && doc.size() > 0) {
			for (XporterDocument xporterDocument : doc) {
				// delete the file
				String fileTargetPath = buildDocumentsPath() + xporterDocument.getDocumentId() + "."
						+ xporterDocument.getFileType();
				File fileToDelete = new File(fileTargetPath);

				// delete from DB
				xporterDocumentService.delete(xporterDocument);

				fileToDelete.delete();
				deleted++;
				
				// The bulk export task is keyed by the same document id, so its registry entry is
				// dropped together with the document.
				BulkExportManager.getInstance().removeTask(xporterDocument.getDocumentId());
			}
		}
		return deleted;
	}

	/**
	 * method to build the path to where the file will be stored in the file system.
	 * This path will be in the jira home plus 'tmp'.
	 * 
	 * @return path as a String
	 */
	private String buildDocumentsPath() {

		StringBuffer path = new StringBuffer();

		JiraHome jiraHomeObject = ComponentAccessor.getComponentOfType(JiraHome.class);
		String jiraHome = jiraHomeObject.getHomePath();

		LOGGER.debug("JIRA HOME: " + jiraHome);

		// The trailing slash lets callers append "<id>.<type>" directly.
		path.append(jiraHome).append("/tmp").append("/");

		return path.toString();
	}
	
	/**
	 * Cancel a bulk export request.
	 * 
	 * @param processId - id used as reference to the task that needs to be cancelled.
	 * 
	 * @return OK - and task cancelled successfully
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	@DELETE
	@Path("/{processId}/cancel")
	public String cancelTask(@PathParam("processId") String processId) throws Exception {

		try {
			LOGGER.debug("Cancelling bulk export task with id " + processId +  " ...");
			
			BulkExportProcess task = BulkExportManager.getInstance().getTask(processId);
			// Ownership is only enforced when a task exists and has a user. For an unknown id, or
			// a task without a user, the code falls through to the cancellation calls. A mismatch
			// raises 403 through WebApplicationException.
			if (task != null && task.getUser() != null && !task.getUser().getUsername().equalsIgnoreCase(userManager.getRemoteUsername())) {
				LOGGER.error("The user cancelling the task is not the same that created it. Returning error code 403.");
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			}
			
			// remove task and stop future results from it
			BulkExportManager.getInstance().completeUndergoingTask(processId);
			BulkExportManager.getInstance().stopTask(processId);
			BulkExportManager.getInstance().removeTask(processId);
			
			BulkExportManager.getInstance().getNumberOfTasksInProgress();
			
			// The JSON reply carries result "OK", status "finished" and a localized success text.
			JSONObject jObject = new JSONObject();
			jObject.put("result", "OK");
			jObject.put("status", "finished");
			jObject.put("statusText", i18n.getText("jiraxporter.user.bulkexport.message.cancel.success"));
			
			LOGGER.debug("Bulk export task successfully cancelled.");
			
			return jObject.toString();
			
		} catch (Exception e) {
			throw e;
		}
	}

}
