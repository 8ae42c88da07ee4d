/*
 * Carries the options of one document-generation request so they travel together through the
 * export: the issue selection, template and output type, page-breaking, JQL or filter,
 * attachments, output file name, cookies and authorization header. The constructor fixes the
 * request settings, marks the request as continuing and draws a random document id. Most fields
 * can be replaced later through setters, but the bulk-mode flag, file name and document id have no
 * setter and keep their constructed values. sharedVariableFields starts empty and is handed out by
 * reference, so every holder of this object shares one map.
 */
package com.soldara.jiraxporter.utils;

import com.atlassian.jira.issue.attachment.Attachment;
import com.soldara.jiraxporter.component.StaticAccessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;

public class XporterDocGenParameters {

	private String issues;
	private String template;
	private String fileType;
	private boolean breakIssues;
	private String breakType;
	private String jqlQuery;
	private String filterName;
	private List<Attachment> attachmentsResources;
	private String exportAttachments;
	/**
	 * The constructor sets this to true, and only setToContinue changes it afterwards.
	 */
	private boolean isToContinue;
	private boolean isBulkMode;
	private boolean isFromPostFunctions = false;
	private String fileName;
	private Map<String, Object> sharedVariableFields = new HashMap<String, Object>();
	/**
	 * The initial value comes from StaticAccessor when the object is created;
	 * setCurentIssueDocumentType replaces it.
	 */
	private int curentIssueDocumentType = StaticAccessor.getDocumentTypeCover();
	private List<Cookie> cookies;
	private String requestAuthorization = "";
	private Boolean renderingToEmailFields = false;
	private String documentId;

	/**
	 * Both lists are stored as given, not copied, so later changes to the caller's attachment or
	 * cookie list show through the getters.
	 */
	public XporterDocGenParameters(String issues, String template, String fileType, boolean breakIssues, String breakType, String jqlQuery, String filterName,
			       List<Attachment> attachmentResources, String exportAttachments, boolean isBulkMode, String fileName, List<Cookie> cookies) {
		this.issues = issues;
		this.template = template;
		this.fileType = fileType;
		this.breakIssues = breakIssues;
		this.breakType = breakType;
		this.jqlQuery = jqlQuery;
		this.filterName = filterName;
		this.attachmentsResources = attachmentResources;
		this.exportAttachments = exportAttachments;
		this.isToContinue = true;
		this.isBulkMode = isBulkMode;
		this.fileName = fileName;
		this.cookies = cookies;
		// A new random UUID is drawn for each instance, giving each request its own id even when
		// all other fields are equal. No setter can change it.
		this.documentId = UUID.randomUUID().toString();
	}

	public String getIssues() {
		return issues;
	}
	public void setIssues(String issues) {
		this.issues = issues;
	}
	public String getTemplate() {
		return template;
	}
	public void setTemplate(String template) {
		this.template = template;
	}
	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public boolean isBreakIssues() {
		return breakIssues;
	}
	public void setBreakIssues(boolean breakIssues) {
		this.breakIssues = breakIssues;
	}
	public String getBreakType() {
		return breakType;
	}
	public void setBreakType(String breakType) {
		this.breakType = breakType;
	}
	public String getJqlQuery() {
		return jqlQuery;
	}
	public void setJqlQuery(String jqlQuery) {
		this.jqlQuery = jqlQuery;
	}
	public String getFilterName() {
		return filterName;
	}
	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}
	public List<Attachment> getAttachmentsResources() {
		return attachmentsResources;
	}
	public void setAttachmentsResources(List<Attachment> attachmentsResources) {
		this.attachmentsResources = attachmentsResources;
	}
	public String getExportAttachments() {
		return exportAttachments;
	}
	public void setExportAttachments(String exportAttachments) {
		this.exportAttachments = exportAttachments;
	}
	public boolean isToContinue() {
		return isToContinue;
	}
	public void setToContinue(boolean isToContinue) {
		this.isToContinue = isToContinue;
	}
	public boolean isBulkMode() {
		return isBulkMode;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Returns the live map rather than a copy, so entries put in by one caller are visible to
	 * every later reader of this object.
	 */
	public Map<String, Object> getSharedVariableFields() {
		return sharedVariableFields;
	}

	public int getCurentIssueDocumentType() {
		return curentIssueDocumentType;
	}

	public void setCurentIssueDocumentType(int curentIssueDocumentType) {
		this.curentIssueDocumentType = curentIssueDocumentType;
	}

	public List<Cookie> getCookies() {
		return this.cookies;
	}

	public void setCookies(List<Cookie> cookies) {
		this.cookies = cookies;
	}

	public boolean isFromPostFunctions() {
		return this.isFromPostFunctions;
	}

	public void setFromPostFunctions(boolean isFromPostFunctions) {
		this.isFromPostFunctions = isFromPostFunctions;
	}

	public String getRequestAuthorization() {
		return requestAuthorization;
	}

	public void setRequestAuthorization(String requestAuthorization) {
		this.requestAuthorization = requestAuthorization;
	}

	/**
	 * This is a boxed Boolean that starts at false, and the setter stores whatever Boolean it is
	 * given.
	 */
	public Boolean getRenderingToEmailFields() {
		return renderingToEmailFields;
	}

	public void setRenderingToEmailFields(Boolean renderingToEmailFields) {
		this.renderingToEmailFields = renderingToEmailFields;
	}

	public String getDocumentId() {
		return documentId;
	}

}
