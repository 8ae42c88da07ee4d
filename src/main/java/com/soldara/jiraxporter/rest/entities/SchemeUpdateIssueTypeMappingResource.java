/*
 * Request body for adding templates to an issue type of a scheme, read into an array of template
 * ids.
 */
package com.soldara.jiraxporter.rest.entities;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Holds the ids of the templates to add to an issue type of a scheme.
 */
@XmlRootElement
public class SchemeUpdateIssueTypeMappingResource {

	@XmlElement
	private Integer[] templates;

	public Integer[] getTemplates() {
		return templates;
	}
}
