package com.soldara.jiraxporter.base.config;

import java.util.Map;

/**
 * Pre-installed Xporter Template information holder.
 * 
 */
public class PreInstalledTemplate {
	/**
	 * Pre-installed Xporter template name. <strong>Example:
	 * "Issue Details Excel"</strong>
	 */
	private String name;
	/**
	 * Pre-installed Xporter template description.
	 */
	private String description;
	/**
	 * Pre-installed Xporter template file name.
	 */
	private String fileName;
	/**
	 * Holds information about the scope (id and enabled or not) of a Xporter
	 * Template supports.
	 */
	private Map<String, Boolean> scopes;
	/**
	 * Xporter unique template file name.
	 */
	private String fileUID;

	/**
	 * Constructor for a Xporter pre-installed object.
	 */
	public PreInstalledTemplate(String name, String description,
			String fileName, Map<String, Boolean> scope, String fileUID) {
		// Values are stored as given, with no null checks.
		this.name = name;
		this.description = description;
		this.fileName = fileName;

		// The scope map is kept by reference. Pre-installed templates share the same SCOPE or
		// MULTISCOPES instance, so changing one template's scopes changes the others too.
		this.scopes = scope;
		this.fileUID = fileUID;
	}

	/**
	 * Getters are package-private, so only the config package reads these values.
	 */
	String getName() {
		return name;
	}

	String getDescription() {
		return description;
	}

	String getFileName() {
		return fileName;
	}

	Map<String, Boolean> getScopes() {
		return scopes;
	}

	String getFileUID() {
		return fileUID;
	}
}
