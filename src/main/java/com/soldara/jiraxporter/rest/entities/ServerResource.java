/*
 * REST transfer object for a configured file server in one of two forms. A private constructor
 * sets the fields both forms share, and each static factory adds only its own group: host, port
 * and base path for FTP, or Confluence link, space and page for Confluence. The other group stays
 * null. The type string is passed in by the caller, and the factories do not set it to match the
 * chosen form.
 */
package com.soldara.jiraxporter.rest.entities;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A file server (FTP or Confluence page) with its connection data. The password is given in
 * clear.
 */
@XmlRootElement
public class ServerResource {

	@XmlElement
	private int id;
	@XmlElement
	private String type;
	@XmlElement
	private String name;
	@XmlElement
	private String description;
	@XmlElement
	private String username;
	@XmlElement
	private String password;
	@XmlElement
	private String host;
	/**
	 * The port is carried as text, just as it is passed to the FTP factory.
	 */
	@XmlElement
	private String port;
	@XmlElement
	private String basepath;
	@XmlElement
	private String confluenceId;
	@XmlElement
	private String confluenceName;
	@XmlElement
	private String spaceKey;
	@XmlElement
	private String spaceName;
	@XmlElement
	private String pageId;
	@XmlElement
	private String pageName;
	/**
	 * Creation and last update each come as a Date, a formatted string and the user who made the
	 * change.
	 */
	@XmlElement
	private Date creationDate;
	@XmlElement
	private String creationDateFormatted;
	@XmlElement
	private String creationDateBy;
	@XmlElement
	private Date lastUpdateDate;
	@XmlElement
	private String lastUpdateDateFormatted;
	@XmlElement
	private String lastUpdateDateBy;

	public ServerResource() {
	}

	/**
	 * Private, so instances come only from a factory or from JAXB's no-argument constructor.
	 */
	private ServerResource(int id, String type, String name, String description, String username, String password,
			Date creationDate, String creationDateFormatted, String creationDateBy, Date lastUpdateDate,
			String lastUpdateDateFormatted, String lastUpdateDateBy) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.description = description;
		this.username = username;
		this.password = password;
		this.creationDate = creationDate;
		this.creationDateFormatted = creationDateFormatted;
		this.creationDateBy = creationDateBy;
		this.lastUpdateDate = lastUpdateDate;
		this.lastUpdateDateFormatted = lastUpdateDateFormatted;
		this.lastUpdateDateBy = lastUpdateDateBy;
	}

	public static ServerResource serverResourceFtp(int id, String type, String name, String description,
			String username, String password, String host, String port, String basepath, Date creationDate,
			String creationDateFormatted, String creationDateBy, Date lastUpdateDate, String lastUpdateDateFormatted,
			String lastUpdateDateBy) {
		ServerResource result = new ServerResource(id, type, name, description, username, password, creationDate,
				creationDateFormatted, creationDateBy, lastUpdateDate, lastUpdateDateFormatted, lastUpdateDateBy);
		// Only the FTP fields are added. The Confluence fields remain null.
		result.host = host;
		result.port = port;
		result.basepath = basepath;
		return result;
	}

	public static ServerResource serverResourceConfluence(int id, String type, String name, String description,
			String confluenceId, String confluenceName, String spaceKey, String spaceName, String pageId,
			String pageName, String username, String password, Date creationDate, String creationDateFormatted,
			String creationDateBy, Date lastUpdateDate, String lastUpdateDateFormatted, String lastUpdateDateBy) {
		ServerResource result = new ServerResource(id, type, name, description, username, password, creationDate,
				creationDateFormatted, creationDateBy, lastUpdateDate, lastUpdateDateFormatted, lastUpdateDateBy);
		// Only the Confluence fields are added. The FTP fields remain null.
		result.confluenceId = confluenceId;
		result.confluenceName = confluenceName;
		result.spaceKey = spaceKey;
		result.spaceName = spaceName;
		result.pageId = pageId;
		result.pageName = pageName;
		return result;
	}
}
