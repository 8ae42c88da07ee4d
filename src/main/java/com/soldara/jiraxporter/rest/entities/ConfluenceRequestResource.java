/*
 * REST transfer object that pairs a numeric result code with a text body, serialised through JAXB.
 */
package com.soldara.jiraxporter.rest.entities;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer of a request to Confluence. code 1: body is the OAuth authorisation URI; 2: body is
 * Confluence's JSON answer; 3: no Confluence link.
 */
@XmlRootElement
public class ConfluenceRequestResource {

	/**
	 * Tells the client how to read body, as in the class comment.
	 */
	@XmlElement
	private int code;
	@XmlElement
	private String body;

	public ConfluenceRequestResource() {
	}

	public ConfluenceRequestResource(int code, String body) {
		this.code = code;
		this.body = body;
	}
}
