/*
 * REST transfer object for an error text with a title, built through a static factory.
 */
package com.soldara.jiraxporter.rest.entities;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A message returned with an error status: a title and its text.
 */
@XmlRootElement
public class Message {

	@XmlElement
	private String title;
	@XmlElement
	private String message;

	public Message() {
	}

	/**
	 * The factory sets the private fields directly, since the class has no setters.
	 */
	public static Message create(String title, String message) {
		Message result = new Message();
		result.title = title;
		result.message = message;
		return result;
	}
}
