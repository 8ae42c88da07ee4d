package com.riadalabs.jira.plugins.insight.services.model;

/** Stand-in for Insight's ObjectTypeAttributeBean: an attribute definition; status attributes hold status ids. */
public class ObjectTypeAttributeBean {

	private int id;

	private String name;

	private boolean status;

	public int getId() { return id; }

	public String getName() { return name; }

	public boolean isStatus() { return status; }
}
