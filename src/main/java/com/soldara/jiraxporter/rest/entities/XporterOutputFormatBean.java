/*
 * REST transfer object describing one output format: its name, file extension and description.
 */
package com.soldara.jiraxporter.rest.entities;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An output format offered for a template format.
 */
@XmlRootElement
public class XporterOutputFormatBean {

	@XmlElement
	private String name;
	@XmlElement
	private String fileExtension;
	@XmlElement
	private String description;

	public XporterOutputFormatBean() {
	}

	public XporterOutputFormatBean(String name, String fileExtension, String description) {
		this.name = name;
		this.fileExtension = fileExtension;
		this.description = description;
	}
}
