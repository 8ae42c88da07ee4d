/*
 * Request body for adding project roles to a scheme, read into an array of role ids.
 */
package com.soldara.jiraxporter.rest.entities;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Holds the ids of the project roles to add to a scheme.
 */
@XmlRootElement
public class SchemeUpdateRolesResource {

	@XmlElement
	private Long[] roles;

	public Long[] getRoles() {
		return roles;
	}
}
