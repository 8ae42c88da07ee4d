package com.riadalabs.jira.plugins.insight.services.model;

/** Stand-in for Insight's StatusTypeBean: a configured object status. */
public class StatusTypeBean {

	private int id;

	private String name;

	public int getId() { return id; }

	public String getName() { return name; }
}
