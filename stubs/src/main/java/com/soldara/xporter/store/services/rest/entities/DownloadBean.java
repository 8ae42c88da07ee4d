package com.soldara.xporter.store.services.rest.entities;

/** Stand-in for the template store's DownloadBean: which Jira server downloads which template (sent as JSON). */
public class DownloadBean {

	private Long template;
	private String jiraServer;

	public void setTemplate(Long template) { this.template = template; }

	public void setJiraServer(String jiraServer) { this.jiraServer = jiraServer; }
}
