/*
 * Request body for adding groups to a scheme, read into a single array.
 */
package com.soldara.jiraxporter.rest.entities;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Holds the names of the groups to add to a scheme.
 */
@XmlRootElement
public class SchemeUpdateGroupsResource {

	@XmlElement
	private String[] groups;

	public String[] getGroups() {
		return groups;
	}
}
