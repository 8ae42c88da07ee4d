/*
 * Serves polling requests for a bulk export, identified by the processId parameter and tracked by
 * BulkExportManager. The first request for a CREATED task starts it and answers with 0% progress;
 * later requests for INPROGRESS or DONE tasks report the manager's percentage as JSON. Once
 * progress reaches 100, the handler waits briefly for the result, writes the report into the JIRA
 * home tmp folder, records it through XporterDocumentAOService and returns a message with the
 * download path, then removes and stops the task. The user's time zone and clock time are kept in
 * fields set during each request and shown in every progress text. POST is handled the same way as
 * GET.
 */
package com.soldara.jiraxporter.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.jiraxporter.ao.entity.XporterDocument;
import com.soldara.jiraxporter.ao.service.XporterDocumentAOService;
import com.soldara.jiraxporter.component.bulkexport.BulkExportManager;
import com.soldara.jiraxporter.component.bulkexport.BulkExportProcess;
import com.soldara.jiraxporter.component.bulkexport.BulkXportProcessStatus;
import com.soldara.jiraxporter.utils.XporterConstants;
import com.soldara.jiraxporter.utils.XporterUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class BulkExportServlet extends HttpServlet {

    private static final String JIRAXPORTER_USER_BULKEXPORT_MESSAGE_ERROR = "jiraxporter.user.bulkexport.message.error";

	private static final long serialVersionUID = 2367256073326940980L;

	private static final Logger LOGGER = Logger.getLogger(BulkExportServlet.class);

	private final I18nResolver i18n;
	private XporterDocumentAOService xporterDocumentService;
	
	private final JiraAuthenticationContext authenticationContext;
	
	/**
	 * Set at the start of each doGet and read when building that request's progress text.
	 */
	private TimeZone userTimeZone;
	private Date userDate;

	public BulkExportServlet(I18nResolver i18n, XporterDocumentAOService xporterDocumentService, JiraAuthenticationContext authenticationContext) {
		this.i18n = i18n;
		this.xporterDocumentService = xporterDocumentService;
		this.authenticationContext = authenticationContext;
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		TimeZoneManager tzManager = (TimeZoneManager) ComponentAccessor.getComponentOfType(TimeZoneManager.class);
		// Every request uses the logged-in user's time zone, so the times shown follow that user's
		// settings.
		setUserTimeZone(tzManager.getLoggedInUserTimeZone());
		LOGGER.debug("USER TIMEZONE -> " + getUserTimeZone());

		String id = req.getParameter("processId");
		BulkExportProcess bulkExportTask = BulkExportManager.getInstance()
				.getTask(id);
		JSONObject jObject = new JSONObject();
		// An unknown id, including one whose task was already removed after finishing, gets a 500
		// response with the localized error text.
		if (bulkExportTask == null) {
			LOGGER.error("Error in bulk export: Could not find process");
			resp.setStatus(500);
			resp.getWriter().println(
					i18n.getText(JIRAXPORTER_USER_BULKEXPORT_MESSAGE_ERROR));
		} else if (bulkExportTask.getStatus() == BulkXportProcessStatus.CREATED) {
			try {
				long startTime = XporterUtils.getNow();
				bulkExportTask.startTask();
				long endTime = XporterUtils.getNow();
				long totalElapsedTime = endTime - startTime;
				// Refreshes userDate so that the progress text shows the current time in the
				// user's zone.
				updateUserCalendar();
				resp.setContentType("application/json");
				jObject.put("result", "OK");
				jObject.put("status", "inprogress");
				jObject.put("statusText", "");
				jObject.put("progress", "0");
				jObject.put("progressText", i18n.getText("jiraxporter.user.bulkexport.message.progress.percentage", new Serializable[]{"0%", XporterConstants.CONST_DATE_FORMAT_WITH_SEC.format(userDate)}));
				resp.getWriter().print(jObject);
				resp.getWriter().flush();
				resp.setStatus(200);
			} catch (Exception e) {
				LOGGER.error("An error while starting bulk export process.", e);
				// A failed start stops the task, but it stays registered in the manager.
				bulkExportTask.stopProcess();
				resp.getWriter()
						.write(i18n.getText(JIRAXPORTER_USER_BULKEXPORT_MESSAGE_ERROR));
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			}
		} else if (bulkExportTask.getStatus() == BulkXportProcessStatus.INPROGRESS || bulkExportTask.getStatus() == BulkXportProcessStatus.DONE){
			try {
				int currentProgress = BulkExportManager.getInstance().getTaskProgress(id);
				String status = "inprogress";
				String statusText = "";
				String result = "OK";
				resp.setContentType("application/json");
				// Progress is clamped to 100 so that the text never shows values such as 105%.
				if(currentProgress >= 100){
					status = "finished";
					currentProgress = 100;
					
	
					// Waits at most 10 × 250 ms = 2.5 seconds; if no result has appeared by then,
					// the request reports NOK.
					int retry = 0;
					// The result may become available shortly after progress reaches 100
					while(bulkExportTask.getResult() == null && retry < 10) {
						Thread.sleep(250);
						retry++;
					}
					//should generate similar error that exception
					boolean canSaveFile = true;
					if(bulkExportTask.getResult() == null) {
						canSaveFile = false;
					}
					if(canSaveFile){
						String jiraHome = ComponentAccessor.getComponentOfType(JiraHome.class).getHomePath();
						// The report is written to the tmp folder under the JIRA home path; mkdir
						// creates only that last folder, and if it fails the request reports NOK.
						File dir = new File(jiraHome + "/tmp");
						if (!dir.exists()) {
							canSaveFile = dir.mkdir();
						}
						//should generate similar error that exception
						if(canSaveFile){
							FileOutputStream fos = null;
							File saveFile = null;
							try{
								// For example, process id "abc" with file type "PDF" gives the
								// file name "abc.pdf".
								String fileName = bulkExportTask.getProcessId() + "." + bulkExportTask.getXporterDocGenParameters().getFileType().toLowerCase(); 
			    				String path = jiraHome + "/tmp" + File.separator + fileName;
		    					saveFile = new File(path);	
		    					fos = new FileOutputStream(saveFile);
		    			    	
		    					byte[] by = bulkExportTask.getResult().getReport();	
		    					fos.write(by);
		    					fos.close();
			    				
			    				// The database record uses the same process id as the file name,
			    				// which lets the documents path below find it.
			    				XporterDocument doc = xporterDocumentService.create(
			    						bulkExportTask.getProcessId(), 
			    						bulkExportTask.getXporterDocGenParameters().getFileType().toLowerCase(), 
			    						XporterUtils.getTemplateExtension(bulkExportTask.getXporterDocGenParameters().getTemplate()), 
			    						bulkExportTask.getXporterDocGenParameters().getFileName());
			    				if(doc == null){
			    					throw new Exception("Could not save Xporter Document data in JIRA database.");
			    				}
								result = "OK";
								// For example, a context path "/jira" gives
								// "/jira/rest/jiraxporter/1.0/documents/abc", and a root context
								// "" gives "/rest/jiraxporter/1.0/documents/abc".
								String baseURL = req.getContextPath();
								if(!baseURL.endsWith("/"))
									baseURL += "/";
				                statusText = i18n.getText("jiraxporter.user.bulkexport.message.success",
				                		new Serializable[]{"\"" + baseURL + "rest/jiraxporter/1.0/" + "documents/" + bulkExportTask.getProcessId() + "\""});
							}catch (Exception ex2){
								LOGGER.error("General exception ", ex2);
								// Any failure after the file is opened, including a missing
								// database record, deletes the file so that no report is left
								// without its record.
								if(saveFile!=null)
									saveFile.delete();		    					
								result = "NOK";
		        				statusText = i18n.getText(JIRAXPORTER_USER_BULKEXPORT_MESSAGE_ERROR);
							}
						} else {
							result = "NOK";
	        				statusText = i18n.getText(JIRAXPORTER_USER_BULKEXPORT_MESSAGE_ERROR);
						}
					} else {
						result = "NOK";
        				statusText = i18n.getText(JIRAXPORTER_USER_BULKEXPORT_MESSAGE_ERROR);
					}
					// The task is removed and stopped whether or not saving succeeded, so a later
					// poll for the same id gets the not-found error.
					BulkExportManager.getInstance().removeTask(bulkExportTask.getProcessId());
					bulkExportTask.stopProcess();
				}
				updateUserCalendar();
				jObject.put("result", result);
				jObject.put("status", status);
				jObject.put("statusText", statusText);
				// Progress is sent as text with a percent sign, for example "45%".
				jObject.put("progress", Integer.toString(currentProgress) + "%");
				jObject.put("progressText", i18n.getText("jiraxporter.user.bulkexport.message.progress.percentage", new Serializable[]{Integer.toString(currentProgress) + "%", XporterConstants.CONST_DATE_FORMAT_WITH_SEC.format(userDate)}));
				resp.getWriter().print(jObject);
				resp.getWriter().flush();
				resp.setStatus(200);
			} catch (Exception e) {
				LOGGER.error("An error ocured while getting bulk export progress.", e);
				// Any failure while reporting progress stops the task and removes it from the
				// manager, so the export cannot be polled again.
				if(bulkExportTask != null)
					bulkExportTask.stopProcess();
				BulkExportManager.getInstance().removeTask(bulkExportTask.getProcessId());
				resp.getWriter().println(i18n.getText(JIRAXPORTER_USER_BULKEXPORT_MESSAGE_ERROR));
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} else {
			// Any other status is treated as an invalid request: the task is removed and a 500
			// response is sent.
			LOGGER.error("Error in bulk export: Invalid request");
			BulkExportManager.getInstance().removeTask(bulkExportTask.getProcessId());
			resp.setStatus(500);
			resp.getWriter().println(
					i18n.getText(JIRAXPORTER_USER_BULKEXPORT_MESSAGE_ERROR));
		}
	}

	/**
	 * Turns the current instant into the user's wall-clock time, and LocalDateTime.toDate then
	 * reads that clock time in the JVM default zone. For example, 12:00 UTC for a user at UTC+2
	 * gives a Date that shows 14:00 when formatted in the default zone.
	 */
	private void updateUserCalendar() {
        DateTime dt = new DateTime(System.currentTimeMillis(), DateTimeZone.forID(getUserTimeZone().getID()));
        userDate =  dt.toLocalDateTime().toDate();
    }

	/**
	 * Handles POST exactly like GET, so polling works with either method.
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
		
	}

	public TimeZone getUserTimeZone() {
		return userTimeZone;
	}

	public void setUserTimeZone(TimeZone userTimeZone) {
		this.userTimeZone = userTimeZone;
	}

	public JiraAuthenticationContext getAuthenticationContext() {
		return authenticationContext;
	}
	
}
