/*
 * REST transfer object carrying only a group name.
 */
package com.soldara.jiraxporter.rest.entities;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A Jira group.
 */
@XmlRootElement
public class GroupResource {

	@XmlElement
	private String name;

	/**
	 * JAXB needs this no-argument constructor to create instances.
	 */
	public GroupResource() {
	}

	public GroupResource(String name) {
		this.name = name;
	}
}
