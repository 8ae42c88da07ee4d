/*
 * Backs the global settings admin page of this Jira add-on, storing each option as a string row in
 * a key-value settings service. The constructor reads the stored values into fields, fills in
 * defaults for missing ones and creates some missing rows. It also records backups of the two
 * numeric limits. doExecute requires the global ADMINISTER permission. When the submit parameter
 * is present, it reads each form input and writes it back with an update-or-create step, keeping
 * invalid numbers at their backup values. Outcome messages are collected as (type, text) pairs
 * that the page reads through getters. Other getters either return fields or query the service
 * live on each call.
 */
package com.soldara.jiraxporter.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.google.gson.Gson;
import com.soldara.jiraxporter.ao.entity.XporterSetting;
import com.soldara.jiraxporter.ao.service.XporterSettingsAOService;
import com.soldara.jiraxporter.commons.document.builder.api.format.BulkExportBreakPagesOptions;
import com.soldara.jiraxporter.commons.document.builder.api.format.DocumentFormatManager;
import com.soldara.jiraxporter.commons.document.builder.api.format.OutputFormatType;
import com.soldara.jiraxporter.integration.structure.StructureAccessor;
import com.soldara.jiraxporter.utils.PairStruct;
import com.soldara.jiraxporter.utils.XporterUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class XporterGlobalAdmin extends XporterAdminBaseAction {

	private static final long serialVersionUID = 8787353625661198630L;
	private static final Logger LOGGER = Logger.getLogger( XporterGlobalAdmin.class );
	/**
	 * Request parameter whose mere presence, with any value, switches doExecute from showing the
	 * page to saving the submitted form.
	 */
	private static final String GLOBAL_CONFIG_SUMBIT = "globalConfigSumit";
	private static final String RAWTYPES = "rawtypes";
	private static final String FILES_REQ_PARAM = "files";
	private static final String DEFAULT_OUTPUT_FORMAT_PARAM = "defaultOutputFormat";
	private static final String ISSUES_LIMIT_PARAM = "bulkExportIssuesLimit";
	private static final String SIMULTANEOUS_REQUESTS_PARAM = "bulkExportSimultaneousRequests";
	private static final String EMPTY_STRING = "";
	private static final String NONE_VALUE_STRING = "-1";
	private static final String DEFAULT_ISSUES_LIMIT = "1000";
	private static final String DEFAULT_EXPORT_SIMULTANEOUS_REQUESTS = "10";
	private static final String XPORTER_VISIBILITY = "visibilityMode";
	private static final String EXPORTE_ATTACHMENT = "exportAttachmmentMode";
	/**
	 * Boolean settings are stored as the strings "true" and "false"; checkbox inputs are mapped to
	 * them by comparing the submitted value with "on".
	 */
	private static final String BOOLEAN_TRUE = "true";
	private static final String BOOLEAN_FALSE = "false";
	private static final String ERROR_STRING = "error";

	/**
	 * Serializes the list of selected output format names to a JSON array string for storage, and
	 * parses it back.
	 */
	private static Gson gson = new Gson();
	/**
	 * Static, so one value is shared by every instance of this action; it holds OutputFormatType
	 * constant names as last read from or written to storage.
	 */
	private static List<String> selectedOutputFormats = null;
	private static List<String> templateFiles = null;
	/**
	 * Starts at the Default option and is replaced by the stored value in the constructor;
	 * doExecute keeps it when the submitted option matches nothing.
	 */
	private String bulkExportBreakPages = BulkExportBreakPagesOptions.Default.getValue();
	private String allowAnonymousRequests = BOOLEAN_FALSE;
	/**
	 * Scratch pair for the current outcome; addMessage copies actionMessage and typeMessage into
	 * resultMessages, so both must be set before it is called.
	 */
	private String actionMessage = null;
	private String typeMessage = "success";
	private String bulkExportIssuesLimit = EMPTY_STRING;
	private String bulkExportSimultaneousRequests = EMPTY_STRING;
	private XporterSettingsAOService xporterSettingsService;
	private DocumentFormatManager documentFormatManager;
	private String xporterMenuVisibility = BOOLEAN_TRUE;
	/**
	 * Value loaded at construction, used to revert the limit when a submitted value is non-numeric
	 * or below 1.
	 */
	private String bulkExportIssuesLimitBackup;
	private String bulkExportsSimultaneousRequestsBackup;
	/**
	 * Recreated at the start of each doExecute, so it is null if the page reads it before
	 * doExecute runs.
	 */
	private List<PairStruct> resultMessages;
	private String exportAttachments = BOOLEAN_FALSE;

	/**
	 * Loads the format selection first and the other options second; both query the settings
	 * service, and some loaders create missing rows, so constructing the action can already write
	 * settings.
	 */
	public XporterGlobalAdmin( 	XporterSettingsAOService xporterSettingsService, 
								DocumentFormatManager documentFormatManager)
	{
		super();
		this.xporterSettingsService = xporterSettingsService;
		this.documentFormatManager = documentFormatManager;
		updateOutputFormatTypesSelected();
		initializeBulkExportOptions();
	}
	
	/**
	 * Loaders run in a fixed order and share one try block. An exception stops the rest, leaving
	 * later fields at their initial values and possibly leaving a backup field null.
	 */
	public void initializeBulkExportOptions() {
		try {
			this.bulkExportBreakPages = loadBulkExportBreakPages();
			this.allowAnonymousRequests = loadAllowAnonymousRequests();
			this.xporterMenuVisibility = loadXporterMenuVisibility();
			this.bulkExportIssuesLimit = loadBulkExportIssuesLimit();
			this.bulkExportSimultaneousRequests = loadBulkExportSimultaneousRequests();
			this.exportAttachments = loadExportAttachments();
		} catch( Exception e ) {
			LOGGER.error("Error while initializing bulk export options.", e);
		}
	}

	/**
	 * Parses the stored JSON list into the static field. When the row or its value is missing, all
	 * OutputFormatType values are selected and persisted, so a first visit has every format
	 * checked. On an exception only a message is logged, and the previous static value is returned
	 * unchanged.
	 */
	@SuppressWarnings(RAWTYPES)
	public List<String> updateOutputFormatTypesSelected() {
		try {
			XporterSetting currentSetting = xporterSettingsService.getByKey("OUTPUT_FORMAT_TYPES_SELECTED");
			if(currentSetting != null && currentSetting.getSettingValue() != null) {
				selectedOutputFormats = gson.fromJson(currentSetting.getSettingValue(), List.class);
			} else {
				selectedOutputFormats = OutputFormatType.getValues();
				xporterSettingsService.create("OUTPUT_FORMAT_TYPES_SELECTED", gson.toJson(OutputFormatType.getValues(), List.class));
			}				
		} catch( Exception e ) {
			LOGGER.error("Cannot found the output formats types selected access.");
		}
		return selectedOutputFormats;
	}
	
	/**
	 * The non-admin check comes after resultMessages is created so the error view can still read
	 * an empty list. Only the format selection and the two numeric limits have their own try
	 * blocks; an exception in any other step leaves doExecute.
	 */
	@SuppressWarnings(RAWTYPES)
	@Override
	protected String doExecute() throws Exception {
		resultMessages = new ArrayList<>();
		// Lets check if the user has the administer global permission
		if(!ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER,getLoggedInUser()))
		{
			return ERROR_STRING;
		}
		if (request.getParameter(GLOBAL_CONFIG_SUMBIT) != null) {

			// Update selected output format types
			try {
				// Output format types return value options
				String[] outputFormatTypes = request.getParameterValues("outputFormatTypes");

				// An empty selection is not saved and leaves the stored list as it is. The static
				// field is cleared here, but the next getSelectedOutputFormats call reloads it
				// from storage.
				if(outputFormatTypes != null && outputFormatTypes.length > 0) {
					XporterSetting currentSetting = xporterSettingsService.getByKey("OUTPUT_FORMAT_TYPES_SELECTED");				
					if(currentSetting != null && currentSetting.getSettingValue() != null) {
						// Stores the submitted names as a JSON array, e.g. the values X and Y
						// become ["X","Y"], replacing the previous selection as a whole.
						xporterSettingsService.update(currentSetting.getID(), "OUTPUT_FORMAT_TYPES_SELECTED", gson.toJson(Arrays.asList(outputFormatTypes), 
								List.class));
					} else {
						xporterSettingsService.create("OUTPUT_FORMAT_TYPES_SELECTED", gson.toJson(Arrays.asList(outputFormatTypes), 
								List.class));
					}
					// Re-reads storage so the static field matches what was just written.
					updateOutputFormatTypesSelected();	
				} else {
					selectedOutputFormats = null;
					this.actionMessage = String.format(getText("jiraxporter.admin.globalsettings.message.outputFormats.required"),"Output formats");
					this.typeMessage = ERROR_STRING;
					addMessage();
				}
			} catch (Exception e) {
				this.actionMessage = getText("jiraxporter.admin.globalsettings.message.outputFormats.saveFailed");
				this.typeMessage = ERROR_STRING;
			}
			
			//Update Default Output Format
			String defaultOutputFormatType = request.getParameter(DEFAULT_OUTPUT_FORMAT_PARAM);
			// The key is spelled with a double T, and getDefaultOutputFormat reads the same
			// spelling, so both must change together. The parameter is stored as received, which
			// may be null if it is absent.
			XporterSetting currentSetting = xporterSettingsService.getByKey("DEFAULT_OUTPUT_FORMATT");
			if(currentSetting != null && currentSetting.getSettingValue() != null) {
				xporterSettingsService.update(currentSetting.getID(), "DEFAULT_OUTPUT_FORMATT", defaultOutputFormatType);
			} else {
				xporterSettingsService.create("DEFAULT_OUTPUT_FORMATT", defaultOutputFormatType);
			}

			// Update Bulk Export Break Pages option
			String bulkExportBreakPagesOption = request.getParameter("bulkExportBreakPages");
			// The submitted text is uppercased before it is compared with each option value. If
			// nothing matches, the field keeps its constructor-loaded value, so that value is
			// written back unchanged.
			for(BulkExportBreakPagesOptions breakOpt : BulkExportBreakPagesOptions.values()) {
				if(breakOpt.getValue().equals(bulkExportBreakPagesOption.toUpperCase())) {
					this.bulkExportBreakPages = breakOpt.getValue();
				}
			}
			XporterSetting currentSetting2 = xporterSettingsService.getByKey("BULK_EXPORT_BREAK_PAGES");
			if(currentSetting2 != null && currentSetting2.getSettingValue() != null) {
				xporterSettingsService.update(currentSetting2.getID(), "BULK_EXPORT_BREAK_PAGES", this.bulkExportBreakPages);
			} else {
				xporterSettingsService.create("BULK_EXPORT_BREAK_PAGES", this.bulkExportBreakPages);
			}

			// Update Anonymous Requests option
	        String allowAnonymousRequestsParam = request.getParameter("allowAnonymousRequests");
			// A checked checkbox submits "on" and an unchecked one submits nothing, so an absent
			// parameter maps to "false".
			this.allowAnonymousRequests = "on".equalsIgnoreCase(allowAnonymousRequestsParam)?BOOLEAN_TRUE:BOOLEAN_FALSE;
			XporterSetting currentSetting3 = xporterSettingsService.getByKey("ALLOW_ANONYMOUS_REQUESTS");
			if(currentSetting3 != null && currentSetting3.getSettingValue() != null) {
				xporterSettingsService.update(currentSetting3.getID(), "ALLOW_ANONYMOUS_REQUESTS", this.allowAnonymousRequests);
			} else {
				xporterSettingsService.create("ALLOW_ANONYMOUS_REQUESTS", this.allowAnonymousRequests);
			}
			
			// Max number of issues to export on one bulk requisition
			this.bulkExportIssuesLimit = request.getParameter(ISSUES_LIMIT_PARAM).trim();
			try {
				XporterSetting currentSetting4 = xporterSettingsService.getByKey("BULK_EXPORT_ISSUES_LIMIT");
				// A blank field stores the default "1000" rather than failing.
				if (this.bulkExportIssuesLimit.isEmpty()) {
					this.bulkExportIssuesLimit = DEFAULT_ISSUES_LIMIT;
					saveBulkExportIssueLimit(currentSetting4);
				} else {
					// A non-numeric input such as "abc", with backup "500", first saves "500" and
					// records the format error. Execution then continues: "500" parses, passes the
					// check below and is saved a second time.
					if (!isNumeric(this.bulkExportIssuesLimit)) {
						restoreIssuesLimit(currentSetting4);
						this.actionMessage = getText("jiraxporter.admin.globalsettings.message.maxIssues.invalid.format");
						this.typeMessage = ERROR_STRING;
						addMessage();
					}
					Long valid = Long.parseLong(this.bulkExportIssuesLimit);
					boolean sendErrorMessage = false;
					// Inputs such as "0" or "-3" pass isNumeric because the pattern allows a minus
					// sign. They parse, fall below 1, are replaced by the backup and saved, and an
					// invalid message is added after the save.
					if (valid < 1) {
						this.bulkExportIssuesLimit = this.bulkExportIssuesLimitBackup;
						sendErrorMessage = true;
					}
					saveBulkExportIssueLimit(currentSetting4);
					if (sendErrorMessage){
						this.actionMessage = getText("jiraxporter.admin.globalsettings.message.maxIssues.invalid");
						this.typeMessage = ERROR_STRING;
						addMessage();
					}
				}
			} catch (Exception e) {
				this.actionMessage = getText("jiraxporter.admin.globalsettings.message.maxIssues.saveFailed");
				this.typeMessage = ERROR_STRING;
			}
			
			// Max number of Simultaneous export requests
			this.bulkExportSimultaneousRequests = request.getParameter(SIMULTANEOUS_REQUESTS_PARAM).trim();
			try {
				XporterSetting currentSetting5 = xporterSettingsService.getByKey("BULK_EXPORT_SIMULTANEOUS_REQUESTS");
				if (this.bulkExportSimultaneousRequests.isEmpty()) {
					this.bulkExportSimultaneousRequests = DEFAULT_EXPORT_SIMULTANEOUS_REQUESTS;
					saveBulkExportSimultaneousRequest(currentSetting5);
				} else {
					if (!isNumeric(this.bulkExportSimultaneousRequests)) {
						// The second argument is null, so the restore always falls back to the
						// backup value.
						restoreSimultaneousRequests(currentSetting5, null);
						this.actionMessage = getText("jiraxporter.admin.globalsettings.message.maxRequests.invalid.format");
						this.typeMessage = ERROR_STRING;
						addMessage();
					}
					Long valid = Long.parseLong(this.bulkExportSimultaneousRequests);
					boolean sendErrorMessage = false;
					if (valid < 1) {
						this.bulkExportSimultaneousRequests = this.bulkExportsSimultaneousRequestsBackup;
						sendErrorMessage = true;
					}
					saveBulkExportSimultaneousRequest(currentSetting5);
					if (sendErrorMessage){
						this.actionMessage = getText("jiraxporter.admin.globalsettings.message.maxRequests.invalid");
						this.typeMessage = ERROR_STRING;
						addMessage();
					}
				}
			} catch (Exception e) {
				this.actionMessage = getText("jiraxporter.admin.globalsettings.message.maxRequests.saveFailed");
				this.typeMessage = ERROR_STRING;
			}
			
			String enableAllProjectsAndUsers = request.getParameter("enableAllProjectsAndUsers");
			enableAllProjectsAndUsers = "on".equalsIgnoreCase(enableAllProjectsAndUsers)?BOOLEAN_TRUE:BOOLEAN_FALSE;
			XporterSetting currentSetting6 = xporterSettingsService.getByKey("ENABLE_ALL_PROJECTS_AND_USERS");
			// Unlike the other options, a row that exists with a null value is updated here
			// instead of a new one being created.
			if (currentSetting6 == null) {
				xporterSettingsService.create("ENABLE_ALL_PROJECTS_AND_USERS", enableAllProjectsAndUsers);
			} else {
				xporterSettingsService.update(currentSetting6.getID(), "ENABLE_ALL_PROJECTS_AND_USERS", enableAllProjectsAndUsers);
			}

	    	// Same checkbox-to-"true"/"false" mapping and update-or-create step as the options
	    	// above.
	    	String enableXporterforJSD = request.getParameter("enableXporterforJSD");
	    	enableXporterforJSD = "on".equalsIgnoreCase(enableXporterforJSD)?BOOLEAN_TRUE:BOOLEAN_FALSE;
	    	XporterSetting enabledForJSD = xporterSettingsService.getByKey("ENABLE_XPORTER_FOR_JSD");
	    	if(enabledForJSD != null && enabledForJSD.getSettingValue() != null) {
	    		xporterSettingsService.update(enabledForJSD.getID(), "ENABLE_XPORTER_FOR_JSD", enableXporterforJSD);
	    	} else {
	    		xporterSettingsService.create("ENABLE_XPORTER_FOR_JSD", enableXporterforJSD);
	    	}

	    	String enableAutomatedReports = request.getParameter("enableAutomatedReports");
	    	enableAutomatedReports = "on".equalsIgnoreCase(enableAutomatedReports)?BOOLEAN_TRUE:BOOLEAN_FALSE;
	    	XporterSetting enabledAutomatedReports = xporterSettingsService.getByKey("ENABLE_AUTOMATED_REPORTS");
	    	if(enabledAutomatedReports != null && enabledAutomatedReports.getSettingValue() != null) {
	    		xporterSettingsService.update(enabledAutomatedReports.getID(), "ENABLE_AUTOMATED_REPORTS", enableAutomatedReports);
	    	} else {
	    		xporterSettingsService.create("ENABLE_AUTOMATED_REPORTS", enableAutomatedReports);
	    	}
	    	
	    	String enableXporterforStructure = request.getParameter("enableXporterforStructure");
	    	enableXporterforStructure = "on".equalsIgnoreCase(enableXporterforStructure) ? BOOLEAN_TRUE : BOOLEAN_FALSE;
	    	XporterSetting enabledForStructure = xporterSettingsService.getByKey("ENABLE_XPORTER_FOR_STRUCTURE");
	    	if(enabledForStructure != null && enabledForStructure.getSettingValue() != null) {
	    		xporterSettingsService.update(enabledForStructure.getID(), "ENABLE_XPORTER_FOR_STRUCTURE", enableXporterforStructure);
	    	} else {
	    		xporterSettingsService.create("ENABLE_XPORTER_FOR_STRUCTURE", enableXporterforStructure);
	    	}
	    	
			String enableSingleIssuePanel = request.getParameter("enableSingleIssuePanel");
			enableSingleIssuePanel = "on".equalsIgnoreCase(enableSingleIssuePanel)?BOOLEAN_TRUE:BOOLEAN_FALSE;
			XporterSetting currentSettingEnalbeSingleIssueViewPanel = xporterSettingsService.getByKey("ENABLE_SINGLE_ISSUE_VIEW_PANEL");
			if (currentSettingEnalbeSingleIssueViewPanel != null && currentSettingEnalbeSingleIssueViewPanel.getSettingValue() != null) {
				xporterSettingsService.update(currentSettingEnalbeSingleIssueViewPanel.getID(), "ENABLE_SINGLE_ISSUE_VIEW_PANEL", enableSingleIssuePanel);
			} else {
				xporterSettingsService.create("ENABLE_SINGLE_ISSUE_VIEW_PANEL", enableSingleIssuePanel);
			}
			
	    	// actionMessage and typeMessage are set to success values even when errors were
	    	// recorded earlier; those errors exist only in resultMessages. The success pair is
	    	// added only when the list is still empty.
	    	this.actionMessage = getText("jiraxporter.admin.globalsettings.message.update.success");
			this.typeMessage = "success";
					
			if(resultMessages.isEmpty()) {
				addMessage();
			}
		    // These two options are saved after the outcome message is chosen; an exception in
		    // them still leaves doExecute, and the success message is already in the list.
		    String allowXporterMenuVisibilityRequestsParam = request.getParameter(XPORTER_VISIBILITY);
			this.xporterMenuVisibility = "on".equalsIgnoreCase(allowXporterMenuVisibilityRequestsParam)?BOOLEAN_TRUE:BOOLEAN_FALSE;
			XporterSetting currentSetting7 = xporterSettingsService.getByKey("XPORTER_MENU_VISIBILITY");
			if(currentSetting7 != null && currentSetting7.getSettingValue() != null){
				xporterSettingsService.update(currentSetting7.getID(), "XPORTER_MENU_VISIBILITY", this.xporterMenuVisibility);
			} else {
				xporterSettingsService.create("XPORTER_MENU_VISIBILITY", this.xporterMenuVisibility);
			}
			//Enable Export Attachmmeent Requests
		    String enableExportAttachmentRequestsParam = request.getParameter(EXPORTE_ATTACHMENT);
			this.exportAttachments =  "on".equalsIgnoreCase(enableExportAttachmentRequestsParam)?BOOLEAN_TRUE:BOOLEAN_FALSE;
			XporterSetting currentSetting8 = xporterSettingsService.getByKey("EXPORT_ATTACHMENTS");
			if(currentSetting8 != null && currentSetting8.getSettingValue() != null){
				xporterSettingsService.update(currentSetting8.getID(), "EXPORT_ATTACHMENTS", this.exportAttachments);
			} else {
				xporterSettingsService.create("EXPORT_ATTACHMENTS", this.exportAttachments);
			}
		}
		return SUCCESS;
	}

	/**
	 * Snapshots the current type and text as one pair, type first.
	 */
	private void addMessage() {
		resultMessages.add(new PairStruct(typeMessage, actionMessage));
	}

	/**
	 * The override value is used only when it is non-empty and parses to a positive int; otherwise
	 * the backup stays. The save then writes whichever value was kept.
	 */
	private void restoreSimultaneousRequests(XporterSetting currentSetting5, String bulkExportSimultaneousRequests2) {
		this.bulkExportSimultaneousRequests = this.bulkExportsSimultaneousRequestsBackup;
		if(bulkExportSimultaneousRequests2 != null && !bulkExportSimultaneousRequests2.isEmpty() && Integer.parseInt(bulkExportSimultaneousRequests2) > 0) {
			this.bulkExportSimultaneousRequests = bulkExportSimultaneousRequests2;
		}
		saveBulkExportSimultaneousRequest(currentSetting5);
	}

	private void restoreIssuesLimit(XporterSetting currentSetting4) {
		this.bulkExportIssuesLimit = this.bulkExportIssuesLimitBackup;
		saveBulkExportIssueLimit(currentSetting4);
	}

	/**
	 * Updates the existing row when it has a value, otherwise creates a new row under the same
	 * key.
	 */
	private void saveBulkExportSimultaneousRequest(XporterSetting currentSetting5) {
		if(currentSetting5 != null && currentSetting5.getSettingValue() != null) {
			xporterSettingsService.update(currentSetting5.getID(), "BULK_EXPORT_SIMULTANEOUS_REQUESTS", this.bulkExportSimultaneousRequests);
		} else {
			xporterSettingsService.create("BULK_EXPORT_SIMULTANEOUS_REQUESTS", this.bulkExportSimultaneousRequests);
		}
	}

	private void saveBulkExportIssueLimit(XporterSetting currentSetting4) {
		if(currentSetting4 != null && currentSetting4.getSettingValue() != null) {
			xporterSettingsService.update(currentSetting4.getID(), "BULK_EXPORT_ISSUES_LIMIT", this.bulkExportIssuesLimit);
		} else {
			xporterSettingsService.create("BULK_EXPORT_ISSUES_LIMIT", this.bulkExportIssuesLimit);
		}
	}

	/**
	 * Returns the "default" view without a permission check; the fields shown were already loaded
	 * by the constructor.
	 */
	public String doDefault() {
		return "default";
	}

	/**
	 * All formats the format manager offers, as opposed to the stored subset returned by
	 * getSelectedOutputFormats.
	 */
	public OutputFormatType[] getOutputFormatTypes() {
		return documentFormatManager.getOutputFormats();
	}

	/**
	 * Reloads from storage on every call and maps each stored name with valueOf, which throws
	 * IllegalArgumentException for a name that matches no constant.
	 */
	public List<OutputFormatType> getSelectedOutputFormats() {
		updateOutputFormatTypesSelected();
		if(selectedOutputFormats == null) { 
			return null;
		}
		List<OutputFormatType> outputFormatTypes = new ArrayList<>();
		for(String selectedOutputFormat : selectedOutputFormats) {
			outputFormatTypes.add(OutputFormatType.valueOf(selectedOutputFormat));
		}
		return outputFormatTypes;
	}

	/**
	 * The result is uppercased whether it comes from storage or from the default, matching the
	 * uppercased comparison in doExecute.
	 */
	public String loadBulkExportBreakPages() {
		String breakPages = null;
		XporterSetting currentSetting = xporterSettingsService.getByKey("BULK_EXPORT_BREAK_PAGES");
		if(currentSetting != null && currentSetting.getSettingValue() != null) {
			breakPages = currentSetting.getSettingValue();
		} else {
			breakPages = BulkExportBreakPagesOptions.Default.getValue();
		}
		return breakPages.toUpperCase();
	}

	public String loadAllowAnonymousRequests() {
		String allowAnonymous = null;
		XporterSetting currentSetting = xporterSettingsService.getByKey("ALLOW_ANONYMOUS_REQUESTS");
		if(currentSetting != null && currentSetting.getSettingValue() != null) {
			allowAnonymous = currentSetting.getSettingValue();
		} else {
			allowAnonymous = BOOLEAN_FALSE;
		}
		return allowAnonymous;
	}

	/**
	 * Also records the backup that doExecute reverts to, which is why this must run before a
	 * submission is handled.
	 */
	public String loadBulkExportIssuesLimit() {
		String issuesLimit = null;
		XporterSetting currentSetting = xporterSettingsService.getByKey("BULK_EXPORT_ISSUES_LIMIT");
		if(currentSetting != null && currentSetting.getSettingValue() != null) {
			issuesLimit = currentSetting.getSettingValue();
		} else {
			issuesLimit = DEFAULT_ISSUES_LIMIT;
		}
		this.bulkExportIssuesLimitBackup = issuesLimit;
		return issuesLimit;
	}
	
	public String loadBulkExportSimultaneousRequests() {
		String simultaneousRequests = null;
		XporterSetting currentSetting = xporterSettingsService.getByKey("BULK_EXPORT_SIMULTANEOUS_REQUESTS");
		if(currentSetting != null && currentSetting.getSettingValue() != null) {
			simultaneousRequests = currentSetting.getSettingValue();
		} else {
			simultaneousRequests = DEFAULT_EXPORT_SIMULTANEOUS_REQUESTS;
		}
		this.bulkExportsSimultaneousRequestsBackup = simultaneousRequests;
		return simultaneousRequests;
	}

	/**
	 * Read live from storage on each call; null when the option was never saved.
	 */
	public String getDefaultOutputFormat() {
		XporterSetting currentSetting = xporterSettingsService.getByKey("DEFAULT_OUTPUT_FORMATT");
		if(currentSetting != null && currentSetting.getSettingValue() != null) {
			return currentSetting.getSettingValue();
		} 
		return null;
	}

	public String getBulkExportBreakPages() {
		return this.bulkExportBreakPages;
	}

	public String getActionMessage() {
		return this.actionMessage;
	}

	public String getTypeMessage() {
		return this.typeMessage;
	}

	/**
	 * Defaults to "true" when no value is stored, but only for display; nothing is written here.
	 */
	public String getEnableAllProjectsAndUsers() {
		XporterSetting currentSetting = xporterSettingsService.getByKey("ENABLE_ALL_PROJECTS_AND_USERS");
		String xporterEnable;
    	if(currentSetting != null && currentSetting.getSettingValue() != null) {
    		xporterEnable = currentSetting.getSettingValue();
    	} else {
    		xporterEnable = BOOLEAN_TRUE;
    	}
		return xporterEnable;
	}
	
	/**
	 * Defaults to "true" for display when unset, without creating a row.
	 */
	public String getEnableSingleIssuePanel() {
		XporterSetting currentSetting = xporterSettingsService.getByKey("ENABLE_SINGLE_ISSUE_VIEW_PANEL");
		String xporterEnable;
		if(currentSetting != null && currentSetting.getSettingValue() != null) {
			xporterEnable = currentSetting.getSettingValue();
		} else {
			xporterEnable = BOOLEAN_TRUE;
		}
		return xporterEnable;
	}

	public String getBulkExportIssuesLimit() {
		return this.bulkExportIssuesLimit;
	}

	public void setBulkExportIssuesLimit(String bulkExportIssuesLimit) {
		this.bulkExportIssuesLimit = bulkExportIssuesLimit;
	}

	public String getAllowAnonymousRequests() {
		return allowAnonymousRequests;
	}

	public String getBulkExportSimultaneousRequests() {
		return bulkExportSimultaneousRequests;
	}

	public void setBulkExportSimultaneousRequests(String bulkExportSimultaneousRequests) {
		this.bulkExportSimultaneousRequests = bulkExportSimultaneousRequests;
	}

	/**
	 * Unlike the display-only getters, a missing row is created here with "true", so loading the
	 * page persists the default.
	 */
	public String loadXporterMenuVisibility() {
	    String xporterVisibility = null;
		XporterSetting currentSetting = xporterSettingsService.getByKey("XPORTER_MENU_VISIBILITY");
		if(currentSetting != null && currentSetting.getSettingValue() != null){
			xporterVisibility = currentSetting.getSettingValue();
		} else {
			xporterVisibility = BOOLEAN_TRUE;
			xporterSettingsService.create("XPORTER_MENU_VISIBILITY", xporterVisibility );
		}
		return xporterVisibility;
	}
	
	/**
	 * Creates the row with "false" when it is missing, so attachment export starts disabled.
	 */
	private String loadExportAttachments() {
		String exporteAttachments = null;
		XporterSetting currentSetting = xporterSettingsService.getByKey("EXPORT_ATTACHMENTS");
		if(currentSetting != null && currentSetting.getSettingValue() != null){
			exporteAttachments = currentSetting.getSettingValue();
		} else {
			exporteAttachments = BOOLEAN_FALSE;
			xporterSettingsService.create("EXPORT_ATTACHMENTS", exporteAttachments );
		}
		return exporteAttachments;
	}

	public String getXporterMenuVisibility() {
		return xporterMenuVisibility;
	}

	public void setXporterMenuVisibility(String xporterMenuVisibility) {
		this.xporterMenuVisibility = xporterMenuVisibility;
	}

	public String getExportAttachments() {
		return exportAttachments;
	}

	public void setExportAttachments(String exportAttachments) {
		this.exportAttachments = exportAttachments;
	}

	/**
	 * Matches the whole string against an optional minus sign followed by digits: "12" and "-3"
	 * pass, while "1.5", "", and " 7" fail. No range is checked, so values too large for a long
	 * still pass.
	 */
	public static boolean isNumeric(String s){
		if(s.matches("-?[0-9]+")){
			return true;
		}
		return false;
	}

	public List<PairStruct> getResultMessages() {
		return resultMessages;
	}
	
	/**
	 * Defaults to "false" when unset, and the same holds for the Structure and automated-reports
	 * getters below; none of them writes a row.
	 */
	public String getEnableXporterforJSD() {
		XporterSetting currentSetting = xporterSettingsService.getByKey("ENABLE_XPORTER_FOR_JSD");
		String xporterEnabledForJSD;
    	if(currentSetting != null && currentSetting.getSettingValue() != null) {
    		xporterEnabledForJSD = currentSetting.getSettingValue();
    	} else {
    		xporterEnabledForJSD = BOOLEAN_FALSE;
    	}
		return xporterEnabledForJSD;
	}
	
	/**
	 * Returned as given by XporterUtils.isToEnableJSD, with no stored setting involved.
	 */
	public boolean getShowJSDConfig() {
		return XporterUtils.isToEnableJSD();
	}
	
	public String getEnableXporterforStructure() {
		XporterSetting currentSetting = xporterSettingsService.getByKey("ENABLE_XPORTER_FOR_STRUCTURE");
		String xporterEnabledForStructure;
    	if(currentSetting != null && currentSetting.getSettingValue() != null) {
    		xporterEnabledForStructure = currentSetting.getSettingValue();
    	} else {
    		xporterEnabledForStructure = BOOLEAN_FALSE;
    	}
		return xporterEnabledForStructure;
	}
	
	/**
	 * Returned as given by StructureAccessor.isStructurePresent, independent of the stored
	 * Structure option.
	 */
	public boolean getShowStructureConfig() {
		return StructureAccessor.isStructurePresent();
	}
	
	public String getEnableAutomatedReports() {
		XporterSetting currentSetting = xporterSettingsService.getByKey("ENABLE_AUTOMATED_REPORTS");
		String enabledAutomatedReports;
    	if(currentSetting != null && currentSetting.getSettingValue() != null) {
    		enabledAutomatedReports = currentSetting.getSettingValue();
    	} else {
    		enabledAutomatedReports = BOOLEAN_FALSE;
    	}
		return enabledAutomatedReports;
	}
	

}
