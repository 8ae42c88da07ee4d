/*
 * Request body for creating or updating a template, filled by JAXB field access. The uploaded file
 * is referred to by its name and a temporary id, not by its content.
 */
package com.soldara.jiraxporter.rest.entities;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A template to create or update: its metadata, the uploaded file's name and temporary id, and
 * the localised labels of its scopes.
 */
@XmlRootElement
public class TemplateCreateResource {

	@XmlElement
	private String name;
	@XmlElement
	private String description;
	@XmlElement
	private String fileName;
	@XmlElement
	private String fileId;
	/**
	 * Null when the request has no selectedScopes element, and returned as the same list.
	 */
	@XmlElement
	private List<String> selectedScopes;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileId() {
		return fileId;
	}

	public List<String> getSelectedScopes() {
		return selectedScopes;
	}
}
