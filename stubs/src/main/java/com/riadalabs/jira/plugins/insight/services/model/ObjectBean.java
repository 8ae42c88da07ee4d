package com.riadalabs.jira.plugins.insight.services.model;

/** Stand-in for Insight's ObjectBean: an Insight object. */
public class ObjectBean {

	private int id;

	private String name;

	public int getId() { return id; }

	public String getName() { return name; }
}
