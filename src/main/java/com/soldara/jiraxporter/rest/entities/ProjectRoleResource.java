/*
 * REST transfer object holding a project role's id and name.
 */
package com.soldara.jiraxporter.rest.entities;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A Jira project role.
 */
@XmlRootElement
public class ProjectRoleResource {

	@XmlElement
	private Long id;
	@XmlElement
	private String name;

	public ProjectRoleResource() {
	}

	public ProjectRoleResource(Long id, String name) {
		this.id = id;
		this.name = name;
	}
}
