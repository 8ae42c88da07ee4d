/*
 * Request body for linking schemes to a project, read by JAXB into a single array.
 */
package com.soldara.jiraxporter.rest.entities;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Holds the ids of the schemes to link to a project.
 */
@XmlRootElement
public class ProjectSchemeAssociateResource {

	@XmlElement
	private Integer[] schemes;

	/**
	 * Returns the array itself, which is null when the body had no schemes element.
	 */
	public Integer[] getSchemes() {
		return schemes;
	}
}
