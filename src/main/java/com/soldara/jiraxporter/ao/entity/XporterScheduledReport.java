/*
 * Active Objects entity for table XPORTER_SCHEDULED, with one scheduled report per row. Each row
 * holds a cron expression and how issues are chosen, either JQL text or a filter id, each behind a
 * Boolean flag. It also holds a template id, an output format and where the result goes: a local
 * path, a file server id, or an e-mail with recipients, subject and body. An enabled switch and
 * creation, update and run-as fields complete it. Only the name is declared not null, and every
 * flag is a boxed Boolean that can be null when unset.
 */
package com.soldara.jiraxporter.ao.entity;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("XPORTER_SCHEDULED")
public interface XporterScheduledReport extends Entity {

	/**
	 * Each COLUMN_ constant spells the column of one accessor pair below in upper case with
	 * underscores; for example, COLUMN_CRON holds CRON_EXPRESSION to match getCronExpression.
	 */
	static final String COLUMN_NAME = "NAME";
	
	static final String COLUMN_DESCRIPTION = "DESCRIPTION";
	
	static final String COLUMN_CRON = "CRON_EXPRESSION";
	
	static final String COLUMN_JQL_FLAG = "JQL_FLAG";
	
	static final String COLUMN_JQL = "JQL";
	
	static final String COLUMN_FILTER_FLAG = "FILTER_FLAG";
	
	static final String COLUMN_FILTER_ID = "FILTER_ID";
	
	static final String COLUMN_AUTOMATED_FLAG = "AUTOMATED_FLAG";
	
	static final String COLUMN_TEMPLATE_ID = "TEMPLATE_ID";
	
	static final String COLUMN_OUTPUT_FORMAT = "OUTPUT_FORMAT";
	
	static final String COLUMN_FILE_NAME = "FILE_NAME";
	
	static final String COLUMN_SAVE_LOCALLY_FLAG = "SAVE_LOCALLY_FLAG";
	
	static final String COLUMN_SAVE_LOCALLY_PATH = "SAVE_LOCALLY_PATH";
	
	static final String COLUMN_UPLOAD_FLAG = "UPLOAD_FLAG";
	
	static final String COLUMN_FILE_SERVER_ID = "FILE_SERVER_ID";
	
	static final String COLUMN_SEND_EMAIL_FLAG = "SEND_EMAIL_FLAG";
	
	static final String COLUMN_EMAIL_TO = "EMAIL_TO";
	
	static final String COLUMN_EMAIL_SUBJECT = "EMAIL_SUBJECT";
	
	static final String COLUMN_EMAIL_CC = "EMAIL_CC";
	
	static final String COLUMN_EMAIL_BCC = "EMAIL_BCC";
	
	static final String COLUMN_EMAIL_BODY = "EMAIL_BODY";
	
	static final String COLUMN_ENABLED = "ENABLED";
	
	static final String COLUMN_CREATION_DATE = "CREATION_DATE";
	
	static final String COLUMN_CREATION_DATE_BY = "CREATION_DATE_BY";
	
	static final String COLUMN_LAST_UPDATE_DATE = "LAST_UPDATE_DATE";
	
	static final String COLUMN_LAST_UPDATE_DATE_BY = "LAST_UPDATE_DATE_BY";
	
	/**
	 * Despite the constant's name, its value RUN_AS is the column of getRunAs below.
	 */
	static final String COLUMN_LAST_RUN_AS = "RUN_AS";
	
	@NotNull
	String getName();
	void setName(String name);
	
	/**
	 * UNLIMITED removes the length cap so long text fits; string columns without it keep the
	 * default bounded length.
	 */
	@StringLength(StringLength.UNLIMITED)
	String getDescription();
	void setDescription(String description);
	
	String getCronExpression();
	void setCronExpression(String cronExpression);
	
	/**
	 * Each flag pairs with a value column (JQL_FLAG with JQL, FILTER_FLAG with FILTER_ID); nothing
	 * in this interface stops both flags from being set at once.
	 */
	Boolean isJqlFlag();
	void setJqlFlag(Boolean jqlFlag);
	
	@StringLength(StringLength.UNLIMITED)
	String getJql();
	void setJql(String jql);
	
	Boolean isFilterFlag();
	void setFilterFlag(Boolean filterFlag);
	
	Integer getFilterId();
	void setFilterId(Integer filterId);
	
	Boolean isAutomatedFlag();
	void setAutomatedFlag(Boolean automatedFlag);
	  
	/**
	 * Template and file server ids are plain Integers rather than entity references, so no foreign
	 * key ties them to another table.
	 */
	Integer getTemplateId();
	void setTemplateId(Integer templateId);
	
	String getOutputFormat();
	void setOutputFormat(String outputFormat);
	
	@StringLength(StringLength.UNLIMITED)
	String getFileName();
	void setFileName(String fileName);
	
	Boolean isSaveLocallyFlag();
	void setSaveLocallyFlag(Boolean saveLocallyFlag);
	
	@StringLength(StringLength.UNLIMITED)
	String getSaveLocallyPath();
	void setSaveLocallyPath(String saveLocallyPath);
	
	Boolean isUploadFlag();
	void setUploadFlag(Boolean uploadFlag);
	
	Integer getFileServerId();
	void setFileServerId(Integer fileServer);
	
	Boolean isSendEmailFlag();
	void setSendEmailFlag(Boolean sendEmailFlag);
	
	/**
	 * Each recipient field is one unlimited text value, so several addresses must share a single
	 * string.
	 */
	@StringLength(StringLength.UNLIMITED)
	String getEmailTo();
	void setEmailTo(String emailTo);
	
	@StringLength(StringLength.UNLIMITED)
	String getEmailSubject();
	void setEmailSubject(String emailSubject);
	
	@StringLength(StringLength.UNLIMITED)
	String getEmailCc();
	void setEmailCc(String emailCc);
	
	@StringLength(StringLength.UNLIMITED)
	String getEmailBcc();
	void setEmailBcc(String emailBcc);
	
	@StringLength(StringLength.UNLIMITED)
	String getEmailBody();
	void setEmailBody(String emailBody);
	
	/**
	 * Maps to column ENABLED and can be null because it is not declared not null.
	 */
	Boolean isEnabled();
	void setEnabled(Boolean isEnabled);
	
	/**
	 * Each date pairs with a *_BY string for who made the change; nothing in this interface fills
	 * them automatically.
	 */
	Date getCreationDate();
	void setCreationDate(Date creationDate);
	
	String getCreationDateBy();
	void setCreationDateBy( String creationDateBy);
	
	Date getLastUpdateDate();
	void setLastUpdateDate(Date lastUpdateDate);
	
	String getLastUpdateDateBy();
	void setLastUpdateDateBy( String lastUpdateDateBy);
	
	String getRunAs();
	void setRunAs( String runAs);
	
}
