/*
 * Transfer object for one setting. It is serialised with its id, and its key and value are read
 * back through getters.
 */
package com.soldara.jiraxporter.rest.entities;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A setting: its id, key and value.
 */
@XmlRootElement
public class SettingCreateResource {

	/**
	 * Serialised, but no getter exposes it.
	 */
	@XmlElement
	private int id;
	@XmlElement
	private String key;
	@XmlElement
	private String value;

	public SettingCreateResource() {
	}

	public SettingCreateResource(int id, String key, String value) {
		this.id = id;
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
