/*
 * Describes one template as a JAXB-annotated REST bean. It holds an id, name, user name, file name
 * and file UUID, a description, creation and last-update dates with their formatted text, a store
 * flag, an installed flag and a map from String keys to Boolean values. Values arrive through the
 * full constructor or the setters and are read back by the getters or by marshalling; nothing is
 * validated or derived. The constructor only changes a null description to an empty string and
 * routes its last argument into templateInstalled.
 */
package com.soldara.jiraxporter.rest.entities;

import java.util.Date;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a Template. </br> Contains the template attributes that are needed.
 */
@XmlRootElement
public class TemplateResource {
	
	/**
	 * Primitive int, so it is 0 when never set.
	 */
	@XmlElement
	private int id;
	@XmlElement
	private String name;
	@XmlElement
	private String username;
	@XmlElement
	private String fileName;
	@XmlElement
	private String description;	
	@XmlElement
	private Date creationDate;
	@XmlElement
	private String creationDateFormatted;	
	@XmlElement
	private Date lastUpdateDate;
	@XmlElement
	private String lastUpdateDateFormatted;
	/**
	 * This field has a getter but no setter, so code can set it only through the full constructor;
	 * JAXB writes it directly through the annotated field.
	 */
	@XmlElement
	private String fileUUID;
	@XmlElement
	private Boolean fromStore;
	@XmlElement
	private Boolean templateInstalled;
	/**
	 * Kept as the caller's own Map instance rather than a copy, so later changes to that map show
	 * up here and through getTemplateLocations.
	 */
	@XmlElement
	private Map <String, Boolean> templateLocations;
	

	/**
	 * JAXB needs this constructor to create the object before filling its fields. All fields start
	 * null except id, which starts at 0.
	 */
	public TemplateResource() {
		
	}

	/**
	 * Each of the thirteen arguments fills exactly one field, and the last one, templateDefault,
	 * is the value stored in templateInstalled.
	 */
	public TemplateResource(int id, String name, String username, 
			String fileName, String description, Date creationDate, 
			String creationDateFormatted, Date lastUpdateDate,
			String lastUpdateDateFormatted, String fileUUID, 
			Boolean fromStore, Map <String, Boolean> templateLocations,
			Boolean templateDefault) {	
		this.id = id;
		this.name = name;
		this.username = username;
		this.fileName = fileName;
		// A null description becomes "" only here; a later setDescription(null) still stores null.
		if(description == null) {
			this.description = "";
		} else {
			this.description = description;
		}
		// Both dates are stored by reference, and neither formatted String is computed from its
		// Date, so the pairs stay consistent only if callers keep them so.
		this.creationDate = creationDate;
		this.creationDateFormatted = creationDateFormatted;
		this.lastUpdateDate = lastUpdateDate;
		this.lastUpdateDateFormatted = lastUpdateDateFormatted;
		this.fileUUID = fileUUID;
		this.fromStore = fromStore;
		this.templateLocations = templateLocations;
		// The argument name differs from the field; getTemplateInstalled returns this value.
		this.templateInstalled = templateDefault;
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

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}
	
	/**
	 * This getter is read-only because nothing in the class writes fileUUID after construction.
	 */
	public String getFileUUID() {
		return fileUUID;
	}
	public Boolean getFromStore() {
		return fromStore;
	}

	public void setFromStore(Boolean fromStore) {
		this.fromStore = fromStore;
	}

	/**
	 * Returns the stored map itself, so edits made through the returned map change this bean.
	 */
	public Map <String, Boolean> getTemplateLocations() {
		return templateLocations;
	}

	public void setTemplateLocations(Map <String, Boolean> templateLocations) {
		this.templateLocations = templateLocations;
	}

	public Boolean getTemplateInstalled() {
		return templateInstalled;
	}

	public void setTemplateInstalled(Boolean templateInstalled) {
		this.templateInstalled = templateInstalled;
	}

	public String getCreationDateFormatted() {
		return creationDateFormatted;
	}

	public void setCreationDateFormatted(String creationDateFormatted) {
		this.creationDateFormatted = creationDateFormatted;
	}

	public String getLastUpdateDateFormatted() {
		return lastUpdateDateFormatted;
	}

	public void setLastUpdateDateFormatted(String lastUpdateDateFormatted) {
		this.lastUpdateDateFormatted = lastUpdateDateFormatted;
	}
	
}
