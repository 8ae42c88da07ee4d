/*
 * Exposes a REST resource at /scheduledreports for creating, reading, updating, deleting and
 * switching on or off scheduled report definitions. Write requests arrive as flat string maps;
 * each handler parses them into typed values, checks for a duplicate name and a valid cron
 * expression, persists through the AO service, then starts or stops the matching job through the
 * scheduled reports manager from StaticAccessor. A running job is always stopped before its row is
 * changed or removed, and started only after the row is stored. Failures become 500 responses
 * carrying a localized Message, and unknown ids become 404.
 */
package com.soldara.jiraxporter.rest.services;

import com.atlassian.fugue.Option;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.scheduler.cron.CronValidator;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.SchedulerService;
import com.soldara.jiraxporter.ao.entity.XporterScheduledReport;
import com.soldara.jiraxporter.ao.service.XporterScheduledReportAOService;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.rest.entities.Message;
import com.soldara.jiraxporter.rest.entities.ScheduledReportResource;
import com.soldara.jiraxporter.utils.XporterConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
import javax.ws.rs.core.Response.Status;

import org.apache.log4j.Logger;

/**
 * Every handler below is relative to this root, so a single report is addressed as
 * /scheduledreports/{id} and the toggle as /scheduledreports/enable/{id}/{value}.
 */
@Path(value = "/scheduledreports")
public class XporterScheduledReportsService {

	private static final Logger LOGGER = Logger
			.getLogger(XporterScheduledReportsService.class);

	/**
	 * Holds the persistence service for report rows; every lookup, existence check, insert,
	 * update, enable and delete goes through it. It is set only in the constructor.
	 */
	private XporterScheduledReportAOService xporterScheduledReportsService;
	/**
	 * Resolves the message keys used for every error title and body returned to the client.
	 */
	private final I18nResolver i18n;
	/**
	 * Kept only so that each cron check can build a CronValidator, which needs the scheduler
	 * service.
	 */
	private final SchedulerService schedulerService;

	/**
	 * All collaborators come in through the constructor; the class creates none of its own.
	 */
	public XporterScheduledReportsService(
			final XporterScheduledReportAOService xporterScheduledReportsService,
			final I18nResolver i18n, final SchedulerService schedulerService) {
		this.xporterScheduledReportsService = xporterScheduledReportsService;
		this.i18n = i18n;
		this.schedulerService = schedulerService;
	}

	////////////////////////////
	// PUT /////////////////
	////////////////////////////
	@PUT
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public Response create(final Map<String, String> newScheduledReport)
			throws Exception {
		// Any exception from here to the insert, including a bad template id, ends in a 500
		// response with the general task error, never a thrown exception.
		try {

			LOGGER.debug("New Scheduled Server:");

			// Missing keys yield null values here; only the fields parsed below reject bad input.
			String name = newScheduledReport.get("name");
			String description = newScheduledReport.get("description");
			String cronExpression = newScheduledReport.get("cronExpression");

			// A flag is true only for the exact string "true"; "TRUE", "1", an empty string or a
			// missing key all give false.
			Boolean jqlFlag = ("true".equals(newScheduledReport.get("jqlFlag")) ? true: false);
			String jql = newScheduledReport.get("jql");

			Boolean filterFlag = ("true".equals(newScheduledReport.get("filterFlag")) ? true: false);
			String filter = newScheduledReport.get("filterId");
			Integer filterId = null;
			// The filter id is parsed only when filterFlag is true. In that case a missing or
			// non-numeric id throws, for example "abc" gives NumberFormatException, and the catch
			// below turns this into a 500.
			if (filterFlag) {
				filterId = Integer.valueOf(filter);
			}

			Boolean automatedFlag = ("true".equals(newScheduledReport.get("automatedFlag")) ? true: false);
			String template = newScheduledReport.get("templateId");
			// The template id is always required: null or non-numeric input throws and ends in the
			// 500 response.
			Integer templateId = Integer.valueOf(template);

			String outFormat = newScheduledReport.get("outFormat");
			String fileName = newScheduledReport.get("fileName");

			Boolean saveLocallyFlag = ("true".equals(newScheduledReport.get("saveLocallyFlag")) ? true: false);
			String saveLocallyPath = newScheduledReport.get("saveLocallyPath");
			// An empty or missing path falls back to the root "/".
			if (null == saveLocallyPath || "".equals(saveLocallyPath)) {
				saveLocallyPath = "/";
			} else {
				// Collapses every run of two or more slashes into one, so "/reports//daily///"
				// becomes "/reports/daily/". Single slashes and the rest of the path are left
				// unchanged.
				saveLocallyPath = saveLocallyPath.replaceAll("\\/{2,}", "/");
			}

			Boolean uploadFlag = ("true".equals(newScheduledReport.get("uploadFlag")) ? true: false);
			String fileServer = newScheduledReport.get("fileServerId");

			Integer fileServerId = null;
			// An absent or empty file server id stays null. Any other non-numeric text, such as
			// "x1", throws and produces the 500 response.
			if (null != fileServer && !"".equals(fileServer)) {
				fileServerId = Integer.valueOf(fileServer);
			}

			Boolean sendEmailFlag = ("true".equals(newScheduledReport.get("sendEmailFlag")) ? true: false);
			String emailTo = newScheduledReport.get("emailTo");
			String emailSubject = newScheduledReport.get("emailSubject");
			String emailCc = newScheduledReport.get("emailCc");
			String emailBcc = newScheduledReport.get("emailBcc");
			String emailBody = newScheduledReport.get("emailBody");
			Boolean enabled = ("true".equals(newScheduledReport.get("enabled")) ? true: false);

			LOGGER.debug("name: " + name);
			LOGGER.debug("description: " + description);
			LOGGER.debug("cronExpression: " + cronExpression);
			LOGGER.debug("jqlFlag: " + jqlFlag);
			LOGGER.debug("jql: " + jql);
			LOGGER.debug("filterFlag: " + filterFlag);
			LOGGER.debug("filter: " + filter);
			LOGGER.debug("filterId: " + filterId);
			LOGGER.debug("automatedFlag: " + automatedFlag);
			LOGGER.debug("template: " + template);
			LOGGER.debug("templateId: " + templateId);
			LOGGER.debug("outFormat: " + outFormat);
			LOGGER.debug("fileName: " + fileName);
			LOGGER.debug("saveLocallyFlag: " + saveLocallyFlag);
			LOGGER.debug("saveLocallyPath: " + saveLocallyPath);
			LOGGER.debug("uploadFlag: " + uploadFlag);
			LOGGER.debug("fileServer: " + fileServer);
			LOGGER.debug("fileServerId: " + fileServerId);
			LOGGER.debug("sendEmailFlag: " + sendEmailFlag);
			LOGGER.debug("emailTo: " + emailTo);
			LOGGER.debug("emailSubject: " + emailSubject);
			LOGGER.debug("emailCc: " + emailCc);
			LOGGER.debug("emailBcc: " + emailBcc);
			LOGGER.debug("emailBody: " + emailBody);
			LOGGER.debug("enabled: " + enabled);

			// The name is checked for uniqueness before the cron expression is validated. A clash
			// returns 500 with the duplicate message, and nothing is written.
			if (xporterScheduledReportsService.exists(newScheduledReport
					.get("name"))) {
				return Response.status(500)
						.entity(Message
								.create(i18n.getText("jiraxporter.common.message.error"),
										i18n.getText("jiraxporter.admin.scheduledreportsmanagement.message.scheduledreport.create.error.server.duplicate")))
						.build();
			}

			// The validator is built with an i18n helper for the logged-in user, so its error text
			// is in that user's language.
			CronValidator cronValidator = new CronValidator(
					ComponentAccessor.getI18nHelperFactory().getInstance(
							ComponentAccessor.getJiraAuthenticationContext()
									.getLoggedInUser()), schedulerService);
			// An empty Option means the expression is valid. A non-null, non-empty result carries
			// the error text instead.
			Option<String> result = cronValidator.validateCron(cronExpression);
			if (result != null && !result.isEmpty()) {
				StringBuilder stb = new StringBuilder();
				stb.append(i18n
						.getText("jiraxporter.admin.scheduledreportsmanagement.scheduledreport.cronexpression.error.invalid"));
				// Option is iterable over zero or one value, so this loop wraps the single error,
				// if any, in a paragraph after the localized heading.
				for (String error : result) {
					stb.append("<p>").append(error).append("</p>");
				}
				return Response
						.status(500)
						.entity(Message
								.create(i18n.getText("jiraxporter.common.message.error"),
										stb.toString())).build();
			}

			// The row is stored first. The returned entity is what the job manager receives next.
			XporterScheduledReport scheduledReport = xporterScheduledReportsService
					.create(name, description, cronExpression, jqlFlag, jql,
							filterFlag, filterId, automatedFlag, templateId,
							outFormat, fileName, saveLocallyFlag,
							saveLocallyPath, uploadFlag, fileServerId,
							sendEmailFlag, emailTo, emailSubject, emailCc,
							emailBcc, emailBody, enabled);

			// A job is registered only for reports saved as enabled. A disabled report is stored
			// but never scheduled until it is switched on.
			if (enabled) {
				StaticAccessor.getScheduledReportsManager().enableJob(
						scheduledReport);
			}
		} catch (final Exception se) {
			LOGGER.error("A sql exception has occured.", se);
			return Response
					.status(500)
					.entity(Message
							.create(i18n.getText("jiraxporter.common.message.error"),
									i18n.getText("jiraxporter.common.general.error.task")))
					.build();
		}

		// A successful create answers 200 with no body; the client must reload to see the stored
		// report.
		return Response.status(200).build();
	}

	////////////////////////////
	// DELETE   //////////////
	////////////////////////////
	@DELETE
	@Path("/{id}")
	public Response delete(@PathParam("id") final Integer scheduledReportId)
			throws IOException {
		// Failures in lookup, job removal or delete all become a 500 with the SQL error message.
		try {
			XporterScheduledReport scheduledReport = xporterScheduledReportsService
					.getByID(scheduledReportId);
			if (null != scheduledReport) {
				// The running job is stopped by id before the row is deleted, so no job is left
				// pointing at a missing report.
				if (scheduledReport.isEnabled()) {
					StaticAccessor.getScheduledReportsManager().disableJob(
							scheduledReport.getID());
				}
				xporterScheduledReportsService.delete(scheduledReport);

				return Response.status(200).build();
			} else {
				// An unknown id gives 404 and changes nothing.
				return Response
						.status(Status.NOT_FOUND)
						.entity(Message
								.create(i18n.getText("jiraxporter.common.message.error"),
										i18n.getText("jiraxporter.admin.scheduledreportsmanagement.message.scheduledreport.delete.error.absent")))
						.build();
			}

		} catch (Exception e) {
			LOGGER.error("A sql exception has occured.", e);
			return Response
					.status(500)
					.entity(Message
							.create(i18n.getText("jiraxporter.common.message.error"),
									i18n.getText("jiraxporter.common.sql.error")))
					.build();
		}
	}

	////////////////////////////
	// GET   //////////////
	////////////////////////////
	@GET
	@Path("/{id}")
	public Response get(@PathParam("id") final Integer scheduledReportId)
			throws Exception {
		// This handler has no try block, so exceptions from the lookup or mapping propagate to the
		// REST framework instead of becoming a Message.
		XporterScheduledReport scheduledReport = xporterScheduledReportsService
				.getByID(scheduledReportId);
		// A found report is returned as the same resource shape used by the list endpoint.
		if (null != scheduledReport) {
			return Response
					.status(200)
					.entity(mapToScheduledReportResource(scheduledReport))
					.build();
		} else {
			return Response
					.status(Status.NOT_FOUND)
					.entity(Message
							.create(i18n.getText("jiraxporter.common.message.error"),
									i18n.getText("jiraxporter.admin.scheduledreportsmanagement.message.scheduledreport.delete.error.absent")))
					.build();
		}
	}

	////////////////////////////
	// POST //////////////////
	////////////////////////////
	@POST
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{id}")
	public Response update(final Map<String, String> newScheduledReport,
			@PathParam("id") final Integer scheduledReportId)
			throws IOException {
		// The outer try covers parsing and the lookup, and answers with the SQL error. The inner
		// try below covers validation, update and rescheduling, and answers with the general task
		// error.
		try {

			LOGGER.debug("Update Scheduled Server:");

			String name = newScheduledReport.get("name");
			String description = newScheduledReport.get("description");
			String cronExpression = newScheduledReport.get("cronExpression");

			Boolean jqlFlag = ("true".equals(newScheduledReport.get("jqlFlag")) ? true: false);
			String jql = newScheduledReport.get("jql");

			Boolean filterFlag = ("true".equals(newScheduledReport.get("filterFlag")) ? true: false);
			String filter = newScheduledReport.get("filterId");
			Integer filterId = null;
			// Unlike create, a bad filter id is tolerated here. "abc" is logged at trace level and
			// filterId stays null, whatever filterFlag says.
			if (null != filter) {
				try {
					filterId = Integer.valueOf(filter);
				} catch (NumberFormatException e) {
					LOGGER.trace("Error getting filterId: " + filter);
				}
			}

			Boolean automatedFlag = ("true".equals(newScheduledReport.get("automatedFlag")) ? true: false);
			String template = newScheduledReport.get("templateId");
			// The template id is still parsed strictly, so bad input goes to the outer catch and
			// the SQL error response.
			Integer templateId = Integer.valueOf(template);

			String outFormat = newScheduledReport.get("outFormat");
			String fileName = newScheduledReport.get("fileName");

			Boolean saveLocallyFlag = ("true".equals(newScheduledReport.get("saveLocallyFlag")) ? true: false);
			String saveLocallyPath = newScheduledReport.get("saveLocallyPath");
			if (null == saveLocallyPath || "".equals(saveLocallyPath)) {
				saveLocallyPath = "/";
			} else {
				// Uses the same slash collapsing as create, so "a//b" is stored as "a/b".
				saveLocallyPath = saveLocallyPath.replaceAll("\\/{2,}", "/");
			}

			Boolean uploadFlag = ("true".equals(newScheduledReport.get("uploadFlag")) ? true: false);
			String fileServer = newScheduledReport.get("fileServerId");
			Integer fileServerId = null;
			// An empty or non-numeric file server id is swallowed and leaves fileServerId null;
			// only a numeric string sets it.
			if (null != fileServer) {
				try {
					fileServerId = Integer.valueOf(fileServer);
				} catch (NumberFormatException e) {
					LOGGER.trace("Error getting fileServerID: " + fileServer);
				}
			}

			Boolean sendEmailFlag = ("true".equals(newScheduledReport.get("sendEmailFlag")) ? true: false);
			String emailTo = newScheduledReport.get("emailTo");
			String emailSubject = newScheduledReport.get("emailSubject");
			String emailCc = newScheduledReport.get("emailCc");
			String emailBcc = newScheduledReport.get("emailBcc");
			String emailBody = newScheduledReport.get("emailBody");
			Boolean enabled = ("true".equals(newScheduledReport.get("enabled")) ? true: false);

			LOGGER.debug("name: " + name);
			LOGGER.debug("description: " + description);
			LOGGER.debug("cronExpression: " + cronExpression);
			LOGGER.debug("jqlFlag: " + jqlFlag);
			LOGGER.debug("jql: " + jql);
			LOGGER.debug("filterFlag: " + filterFlag);
			LOGGER.debug("filter: " + filter);
			LOGGER.debug("filterId: " + filterId);
			LOGGER.debug("automatedFlag: " + automatedFlag);
			LOGGER.debug("template: " + template);
			LOGGER.debug("templateId: " + templateId);
			LOGGER.debug("outFormat: " + outFormat);
			LOGGER.debug("fileName: " + fileName);
			LOGGER.debug("saveLocallyFlag: " + saveLocallyFlag);
			LOGGER.debug("saveLocallyPath: " + saveLocallyPath);
			LOGGER.debug("uploadFlag: " + uploadFlag);
			LOGGER.debug("fileServer: " + fileServer);
			LOGGER.debug("fileServerId: " + fileServerId);
			LOGGER.debug("sendEmailFlag: " + sendEmailFlag);
			LOGGER.debug("emailTo: " + emailTo);
			LOGGER.debug("emailSubject: " + emailSubject);
			LOGGER.debug("emailCc: " + emailCc);
			LOGGER.debug("emailBcc: " + emailBcc);
			LOGGER.debug("emailBody: " + emailBody);
			LOGGER.debug("enabled: " + enabled);

			// The report is looked up only after all input has parsed, so a parse failure never
			// reaches storage or the scheduler.
			XporterScheduledReport scheduledReport = xporterScheduledReportsService
					.getByID(scheduledReportId);
			if (null != scheduledReport) {
                try {
                    // The duplicate check runs only when the name changes. Saving a report under
                    // its own name passes, while renaming it to another report's name returns 500
                    // with nothing changed.
                    if (!scheduledReport.getName().equals(newScheduledReport.get("name"))
                                && xporterScheduledReportsService.exists(newScheduledReport
                                        .get("name"))) {
                            return Response
                                        .status(500)
                                        .entity(Message
                                                        .create(i18n.getText("jiraxporter.common.message.error"),
                                                                i18n.getText("jiraxporter.admin.scheduledreportsmanagement.message.scheduledreport.create.error.server.duplicate")))
                                            .build();
                    }

                    // Builds the same per-user validator as create, so both paths accept and
                    // reject the same expressions.
                    CronValidator cronValidator = new CronValidator(ComponentAccessor.getI18nHelperFactory()
                            .getInstance(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser()), schedulerService);

                    Option<String> result = cronValidator.validateCron(cronExpression);
                    if (result != null && !result.isEmpty()) {
                        StringBuilder stb = new StringBuilder();
                        stb.append(i18n.getText("jiraxporter.admin.scheduledreportsmanagement.scheduledreport.cronexpression.error.invalid"));
                        for (String error : result) {
                            stb.append("<p>").append(error).append("</p>");
                        }
                        return Response
                                .status(500)
                                .entity(Message
                                        .create(i18n.getText("jiraxporter.common.message.error"), stb.toString())).build();
                    }

                    // The old job is stopped before the row changes. If the report stays enabled,
                    // the job is registered again below with the new values.
                    if (scheduledReport.isEnabled()) {
                        StaticAccessor.getScheduledReportsManager().disableJob(scheduledReport.getID());
                    }

                    // Every field is overwritten with the parsed values. Fields missing from the
                    // request are written as null or false, not kept.
                    xporterScheduledReportsService.update(scheduledReportId,
                            name, description, cronExpression, jqlFlag, jql, filterFlag,
                            filterId, automatedFlag, templateId, outFormat, fileName,
                            saveLocallyFlag, saveLocallyPath, uploadFlag, fileServerId,
                            sendEmailFlag, emailTo, emailSubject, emailCc, emailBcc,
                            emailBody, enabled);

                    // The entity is reloaded after the update, so the new job is built from the
                    // stored values and not from the copy loaded earlier. When enabled is false,
                    // the job stopped above stays stopped.
                    if (enabled) {
                        StaticAccessor.getScheduledReportsManager().enableJob(xporterScheduledReportsService.getByID(scheduledReportId));
                    }
                } catch (final Exception se) {
                    LOGGER.error("A sql exception has occured.", se);

                    return Response
                            .status(500)
                            .entity(Message
                                    .create(i18n.getText("jiraxporter.common.message.error"),
                                            i18n.getText("jiraxporter.common.general.error.task")))
                            .build();
                }
				// The body is mapped from the entity object loaded before the update call.
				return Response
						.status(200)
						.entity(mapToScheduledReportResource(scheduledReport))
						.build();
			} else {
				// An unknown id gives 404 with the update-absent message, and nothing is stored.
				return Response
						.status(Status.NOT_FOUND)
						.entity(Message
								.create(i18n.getText("jiraxporter.common.message.error"),
										i18n.getText("jiraxporter.admin.scheduledreportsmanagement.message.scheduledreport.update.error.absent")))
						.build();
			}
		} catch (Exception e) {
			LOGGER.error("A sql exception has occured.", e);
			return Response
					.status(500)
					.entity(Message
							.create(i18n.getText("jiraxporter.common.message.error"),
									i18n.getText("jiraxporter.common.sql.error")))
					.build();
		}
	}

	////////////////////////////
	// POST //////////////////
	////////////////////////////
	@POST
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("enable/{id}/{value}")
	public Response update(@PathParam("id") final Integer scheduledReportId,
			@PathParam("value") final String value) throws IOException {
		// A two-argument overload of update, bound to the enable path. It changes only the enabled
		// flag and the job state, never the other fields.
		try {

			LOGGER.debug("Enabling/Disabling Scheduled Report:");
			LOGGER.debug("Scheduled Report Id: " + scheduledReportId);
			LOGGER.debug("New Value: " + value);

			// Only the exact path value "true" enables. Any other text, such as "yes" or "True",
			// disables.
			Boolean enabled = ("true".equals(value) ? true: false);

			XporterScheduledReport scheduledReport = xporterScheduledReportsService
					.getByID(scheduledReportId);
			if (null != scheduledReport) {
				try {
					// The flag is stored before the scheduler is touched. If storing fails, the
					// job is left as it was and the inner catch returns 500.
					xporterScheduledReportsService.enable(scheduledReportId,
							enabled);

					// Enabling hands the manager the entity loaded before the flag change.
					// Disabling needs only the id.
					if (enabled) {
						StaticAccessor.getScheduledReportsManager().enableJob(
								scheduledReport);
					} else {
						StaticAccessor.getScheduledReportsManager().disableJob(
								scheduledReportId);
					}
				} catch (final Exception se) {
					LOGGER.error("A sql exception has occured.", se);
					return Response
							.status(500)
							.entity(Message
									.create(i18n.getText("jiraxporter.common.message.error"),
											i18n.getText("jiraxporter.common.general.error.task")))
							.build();
				}
				// Responds with the resource mapped from the entity loaded before the flag was
				// stored.
				return Response
						.status(200)
						.entity(mapToScheduledReportResource(scheduledReport))
						.build();
			} else {
				return Response
						.status(Status.NOT_FOUND)
						.entity(Message
								.create(i18n.getText("jiraxporter.common.message.error"),
										i18n.getText("jiraxporter.admin.scheduledreportsmanagement.message.scheduledreport.update.error.absent")))
						.build();
			}
		} catch (Exception e) {
			LOGGER.error("A sql exception has occured.", e);
			return Response
					.status(500)
					.entity(Message
							.create(i18n.getText("jiraxporter.common.message.error"),
									i18n.getText("jiraxporter.common.sql.error")))
					.build();
		}
	}

	////////////////////
	// GET /////////////
	////////////////////
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getAll() {
		// Any failure in loading or mapping, for example in a single row, fails the whole list
		// with a 500 instead of returning a partial list.
		try {
			List<XporterScheduledReport> scheduledReports = xporterScheduledReportsService
					.getAll();
			List<ScheduledReportResource> result = mapToScheduledReportResourceList(scheduledReports);
			// With no stored reports, this responds 200 with an empty JSON array.
			return Response.ok(result).build();
		} catch (Exception e) {
			LOGGER.error("A sql exception has occured.", e);
			return Response
					.status(500)
					.entity(Message
							.create(i18n.getText("jiraxporter.common.message.error"),
									i18n.getText("jiraxporter.common.sql.error")))
					.build();
		}
	}

	/**
	 * Keeps the order the AO service returned, mapping each row through the single-row mapper
	 * below.
	 */
	private List<ScheduledReportResource> mapToScheduledReportResourceList(
			List<XporterScheduledReport> inList) throws Exception {
		// An empty input list gives an empty result, not null.
		List<ScheduledReportResource> result = new ArrayList<ScheduledReportResource>();

		for (XporterScheduledReport xporterScheduledReport : inList) {
			result.add(mapToScheduledReportResource(xporterScheduledReport));
		}

		return result;
	}

	/**
	 * Copies every stored field into the resource in constructor order. Null email fields become
	 * empty strings, so clients always receive text for them.
	 */
	private ScheduledReportResource mapToScheduledReportResource(
			XporterScheduledReport xporterScheduledReport) throws Exception {
		// Each date is passed twice, as the raw value and as text formatted with
		// CONST_DATE_FORMAT, so the client can display the date without formatting it itself.
		ScheduledReportResource result = new ScheduledReportResource(
				xporterScheduledReport.getID(), xporterScheduledReport
						.getName(), xporterScheduledReport.getDescription(),
				xporterScheduledReport.getCronExpression(),
				xporterScheduledReport.isJqlFlag(), xporterScheduledReport
						.getJql(), xporterScheduledReport.isFilterFlag(),
				xporterScheduledReport.getFilterId(), xporterScheduledReport
						.isAutomatedFlag(), xporterScheduledReport
						.getTemplateId(), xporterScheduledReport
						.getOutputFormat(), xporterScheduledReport
						.getFileName(), xporterScheduledReport
						.isSaveLocallyFlag(), xporterScheduledReport
						.getSaveLocallyPath(), xporterScheduledReport
						.isUploadFlag(), xporterScheduledReport
						.getFileServerId(), xporterScheduledReport
						.isSendEmailFlag(), xporterScheduledReport.getEmailTo() != null ? xporterScheduledReport
						.getEmailTo() : "", xporterScheduledReport
						.getEmailSubject() != null ? xporterScheduledReport
						.getEmailSubject() : "",
				xporterScheduledReport.getEmailCc() != null ? xporterScheduledReport
						.getEmailCc() : "",
				xporterScheduledReport.getEmailBcc() != null ? xporterScheduledReport
						.getEmailBcc() : "",
				xporterScheduledReport.getEmailBody() != null ? xporterScheduledReport
						.getEmailBody() : "",

				xporterScheduledReport.isEnabled(), xporterScheduledReport
						.getCreationDate(),
				XporterConstants.CONST_DATE_FORMAT
						.format(xporterScheduledReport.getCreationDate()),
				xporterScheduledReport.getCreationDateBy(),
				xporterScheduledReport.getLastUpdateDate(),
				XporterConstants.CONST_DATE_FORMAT
						.format(xporterScheduledReport.getLastUpdateDate()),
				xporterScheduledReport.getLastUpdateDateBy(),
				xporterScheduledReport.getRunAs());

		// Returns a new resource on every call; changing it does not touch the stored row.
		return result;
	}
}
