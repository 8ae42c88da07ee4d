/*
 * REST transfer object for a project's identity and avatar, filled once through its constructor.
 */
package com.soldara.jiraxporter.rest.entities;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A Jira project, with its avatar id.
 */
@XmlRootElement
public class ProjectResource {

	@XmlElement
	private Long id;
	@XmlElement
	private String name;
	@XmlElement
	private String key;
	/**
	 * Id of the project's avatar, sent so the client can show the project image.
	 */
	@XmlElement
	private Long avatarId;

	public ProjectResource() {
	}

	public ProjectResource(Long id, String name, String key, Long avatarId) {
		this.id = id;
		this.name = name;
		this.key = key;
		this.avatarId = avatarId;
	}
}
