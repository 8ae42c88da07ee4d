package com.riadalabs.jira.plugins.insight.services.model;

/** Stand-in for Insight's ObjectAttributeValueBean: a plain value, a status id or a referenced object id. */
public class ObjectAttributeValueBean {

	private Object value;

	private Integer referencedObjectBeanId;

	public Object getValue() { return value; }

	public Integer getIntegerValue() { return value instanceof Number ? ((Number) value).intValue() : null; }

	public Integer getReferencedObjectBeanId() { return referencedObjectBeanId; }
}
