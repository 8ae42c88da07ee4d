/*
 * REST transfer object for one Confluence application link, serialised through JAXB field access.
 */
package com.soldara.jiraxporter.rest.entities;

import java.net.URI;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A Confluence application link the documents can be uploaded to.
 */
@XmlRootElement
public class ConfluenceLinkResource {

	@XmlElement
	private String id;
	@XmlElement
	private String name;
	@XmlElement
	private String displayUrl;

	public ConfluenceLinkResource() {
	}

	public ConfluenceLinkResource(String id, String name, URI displayUrl) {
		this.id = id;
		this.name = name;
		// A null URI stays null, so no "null" text is serialised.
		this.displayUrl = displayUrl == null ? null : displayUrl.toString();
	}
}
