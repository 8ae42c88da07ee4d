/*
 * Carries one scheduled report's settings as a JAXB-annotated bean for REST payloads. These cover
 * a cron schedule, an issue source given by JQL text or a filter id, a template and output format,
 * delivery through a local path, a file server or email, and audit dates with their formatted text
 * and author. Values enter through the full constructor or the setters and leave through the
 * getters or marshalling. No method validates, derives or links one field to another. The only
 * transformation anywhere is the constructor turning a null description into an empty string.
 */
package com.soldara.jiraxporter.rest.entities;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a Scheduled Report.
 *
 */
@XmlRootElement
public class ScheduledReportResource{
	
	/**
	 * Primitive int, so it reads 0 when never set and, unlike the wrapper fields, can never be
	 * null.
	 */
	@XmlElement
	private int id;
	@XmlElement
	private String name;
	@XmlElement
	private String description;	
	@XmlElement
	private String cronExpression;	
	/**
	 * The flags are Boolean wrappers with three states: true, false and null when never set.
	 * Unboxing a null flag, for example in an if test, throws NullPointerException.
	 */
	@XmlElement
	private Boolean jqlFlag;
	/**
	 * Stored independently of jqlFlag: nothing here requires jql to be present when the flag is
	 * true, or empty when it is false.
	 */
	@XmlElement
	private String jql;	
	@XmlElement
	private Boolean filterFlag;	
	/**
	 * Like templateId and fileServerId, this is an Integer wrapper, so an absent id stays null
	 * rather than becoming 0.
	 */
	@XmlElement
	private Integer filterId;	
	@XmlElement
	private Boolean automatedFlag;
	@XmlElement
	private Integer templateId;
	@XmlElement
	private String outFormat;
	@XmlElement
	private String fileName;
	/**
	 * Each delivery flag (saveLocallyFlag, uploadFlag, sendEmailFlag) is stored apart from the
	 * value beside it, and nothing stops more than one being true at once.
	 */
	@XmlElement
	private Boolean saveLocallyFlag;
	@XmlElement
	private String saveLocallyPath;
	@XmlElement
	private Boolean uploadFlag;
	@XmlElement
	private Integer fileServerId;
	@XmlElement
	private Boolean sendEmailFlag;
	/**
	 * The email fields are single Strings; this class does not split, parse or check their
	 * contents.
	 */
	@XmlElement
	private String emailTo;
	@XmlElement
	private String emailSubject;
	@XmlElement
	private String emailCc;
	@XmlElement
	private String emailBcc;	
	@XmlElement
	private String emailBody;	
	@XmlElement
	private Boolean enabled;
	/**
	 * The Date and its formatted String are set separately. A later setCreationDate does not
	 * update creationDateFormatted, so a caller changing one must also set the other to keep them
	 * in step.
	 */
	@XmlElement
	private Date creationDate;
	@XmlElement
	private String creationDateFormatted;
	@XmlElement
	private String creationDateBy;
	/**
	 * Same pairing as the creation date: lastUpdateDateFormatted is never computed from
	 * lastUpdateDate.
	 */
	@XmlElement
	private Date lastUpdateDate;
	@XmlElement
	private String lastUpdateDateFormatted;
	@XmlElement
	private String lastUpdateDateBy;	
	/**
	 * Stored exactly as given; nothing here looks it up or checks it.
	 */
	@XmlElement
	private String runAS;
	
	/**
	 * JAXB needs this no-argument constructor to create the object before filling its fields.
	 * Every field starts as null except id, which starts at 0.
	 */
	public ScheduledReportResource() {
	}

	/**
	 * The thirty parameters follow the field order and are copied one to one with no checks;
	 * description is the only value altered.
	 */
	public ScheduledReportResource(int id, String name, String description, String cronExpression, Boolean jqlFlag,
			String jql, Boolean filterFlag, Integer filterId, Boolean automatedFlag, Integer templateId,
			String outFormat, String fileName, Boolean saveLocallyFlag, String saveLocallyPath, Boolean uploadFlag,
			Integer fileServerId, Boolean sendEmailFlag, String emailTo, String emailSubject, String emailCc,
			String emailBcc, String emailBody, Boolean enabled, Date creationDate, String creationDateFormatted,
			String creationDateBy, Date lastUpdateDate, String lastUpdateDateFormatted, String lastUpdateDateBy, String runAS) {
		super();
		this.id = id;
		this.name = name;
		// A null description becomes "", so getDescription() on an object built here returns ""
		// instead of null. Other null arguments, such as emailBody, are kept as null.
		if(description == null) {
			this.description = "";
		} else {
			this.description = description;
		}
		this.cronExpression = cronExpression;
		this.jqlFlag = jqlFlag;
		this.jql = jql;
		this.filterFlag = filterFlag;
		this.filterId = filterId;
		this.automatedFlag = automatedFlag;
		this.templateId = templateId;
		this.outFormat = outFormat;
		this.fileName = fileName;
		this.saveLocallyFlag = saveLocallyFlag;
		this.saveLocallyPath = saveLocallyPath;
		this.uploadFlag = uploadFlag;
		this.fileServerId = fileServerId;
		this.sendEmailFlag = sendEmailFlag;
		this.emailTo = emailTo;
		this.emailSubject = emailSubject;
		this.emailCc = emailCc;
		this.emailBcc = emailBcc;
		this.emailBody = emailBody;
		this.enabled = enabled;
		this.creationDate = creationDate;
		this.creationDateFormatted = creationDateFormatted;
		this.creationDateBy = creationDateBy;
		this.lastUpdateDate = lastUpdateDate;
		this.lastUpdateDateFormatted = lastUpdateDateFormatted;
		this.lastUpdateDateBy = lastUpdateDateBy;
		this.runAS = runAS;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Unlike the constructor, this does not replace null, so setDescription(null) makes
	 * getDescription() return null again.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	public Boolean getJqlFlag() {
		return jqlFlag;
	}

	public void setJqlFlag(Boolean jqlFlag) {
		this.jqlFlag = jqlFlag;
	}

	public String getJql() {
		return jql;
	}

	public void setJql(String jql) {
		this.jql = jql;
	}

	public Boolean getFilterFlag() {
		return filterFlag;
	}

	public void setFilterFlag(Boolean filterFlag) {
		this.filterFlag = filterFlag;
	}

	public Integer getFilterId() {
		return filterId;
	}

	public void setFilterId(Integer filterId) {
		this.filterId = filterId;
	}

	public Boolean getAutomatedFlag() {
		return automatedFlag;
	}

	public void setAutomatedFlag(Boolean automatedFlag) {
		this.automatedFlag = automatedFlag;
	}

	public Integer getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Integer templateId) {
		this.templateId = templateId;
	}

	public String getOutFormat() {
		return outFormat;
	}

	public void setOutFormat(String outFormat) {
		this.outFormat = outFormat;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Boolean getSaveLocallyFlag() {
		return saveLocallyFlag;
	}

	public void setSaveLocallyFlag(Boolean saveLocallyFlag) {
		this.saveLocallyFlag = saveLocallyFlag;
	}

	public String getSaveLocallyPath() {
		return saveLocallyPath;
	}

	public void setSaveLocallyPath(String saveLocallyPath) {
		this.saveLocallyPath = saveLocallyPath;
	}

	public Boolean getUploadFlag() {
		return uploadFlag;
	}

	public void setUploadFlag(Boolean uploadFlag) {
		this.uploadFlag = uploadFlag;
	}

	public Integer getFileServerId() {
		return fileServerId;
	}

	public void setFileServerId(Integer fileServerId) {
		this.fileServerId = fileServerId;
	}

	public Boolean getSendEmailFlag() {
		return sendEmailFlag;
	}

	public void setSendEmailFlag(Boolean sendEmailFlag) {
		this.sendEmailFlag = sendEmailFlag;
	}

	public String getEmailTo() {
		return emailTo;
	}

	public void setEmailTo(String emailTo) {
		this.emailTo = emailTo;
	}

	public String getEmailSubject() {
		return emailSubject;
	}

	public void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject;
	}

	public String getEmailCc() {
		return emailCc;
	}

	public void setEmailCc(String emailCc) {
		this.emailCc = emailCc;
	}

	public String getEmailBcc() {
		return emailBcc;
	}

	public void setEmailBcc(String emailBcc) {
		this.emailBcc = emailBcc;
	}

	public String getEmailBody() {
		return emailBody;
	}

	public void setEmailBody(String emailBody) {
		this.emailBody = emailBody;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Returns the stored Date object itself, so a caller who mutates it changes this bean;
	 * setCreationDate likewise keeps the caller's own instance.
	 */
	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getCreationDateFormatted() {
		return creationDateFormatted;
	}

	public void setCreationDateFormatted(String creationDateFormatted) {
		this.creationDateFormatted = creationDateFormatted;
	}

	public String getCreationDateBy() {
		return creationDateBy;
	}

	public void setCreationDateBy(String creationDateBy) {
		this.creationDateBy = creationDateBy;
	}

	/**
	 * As with creationDate, the same Date instance is shared with the caller in both directions.
	 */
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public String getLastUpdateDateFormatted() {
		return lastUpdateDateFormatted;
	}

	public void setLastUpdateDateFormatted(String lastUpdateDateFormatted) {
		this.lastUpdateDateFormatted = lastUpdateDateFormatted;
	}

	public String getLastUpdateDateBy() {
		return lastUpdateDateBy;
	}

	public void setLastUpdateDateBy(String lastUpdateDateBy) {
		this.lastUpdateDateBy = lastUpdateDateBy;
	}

	public String getRunAS() {
		return runAS;
	}

	public void setRunAS(String runAS) {
		this.runAS = runAS;
	}
	
}
