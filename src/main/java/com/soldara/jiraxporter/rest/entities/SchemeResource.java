/*
 * REST transfer object describing a scheme for display. Every field is set together through one
 * constructor, and the no-argument constructor serves JAXB.
 */
package com.soldara.jiraxporter.rest.entities;

import java.util.Date;

import com.soldara.jiraxporter.json.config.SchemeConfig;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An export-permission scheme with its configuration and its projects.
 */
@XmlRootElement
public class SchemeResource {

	@XmlElement
	private int id;
	@XmlElement
	private String name;
	@XmlElement
	private String username;
	@XmlElement
	private String description;
	/**
	 * Each date goes out twice, as a Date and as a formatted string, so the client does not have
	 * to format it.
	 */
	@XmlElement
	private Date creationDate;
	@XmlElement
	private String creationDateFormatted;
	@XmlElement
	private Date lastUpdateDate;
	@XmlElement
	private String lastUpdateDateFormatted;
	/**
	 * Nested configuration object, serialised with the scheme.
	 */
	@XmlElement
	private SchemeConfig config;
	/**
	 * Projects the scheme applies to, as nested project resources.
	 */
	@XmlElement
	private ProjectResource[] projects;

	public SchemeResource() {
	}

	public SchemeResource(int id, String name, String username, String description, Date creationDate,
			String creationDateFormatted, Date lastUpdateDate, String lastUpdateDateFormatted, SchemeConfig config,
			ProjectResource[] projects) {
		this.id = id;
		this.name = name;
		this.username = username;
		this.description = description;
		this.creationDate = creationDate;
		this.creationDateFormatted = creationDateFormatted;
		this.lastUpdateDate = lastUpdateDate;
		this.lastUpdateDateFormatted = lastUpdateDateFormatted;
		this.config = config;
		this.projects = projects;
	}
}
