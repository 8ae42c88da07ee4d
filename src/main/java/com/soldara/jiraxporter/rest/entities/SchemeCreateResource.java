/*
 * Request body with the name and description of a scheme, filled by JAXB and read through getters.
 */
package com.soldara.jiraxporter.rest.entities;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Name and description of a scheme to create or update.
 */
@XmlRootElement
public class SchemeCreateResource {

	@XmlElement
	private String name;
	@XmlElement
	private String description;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
