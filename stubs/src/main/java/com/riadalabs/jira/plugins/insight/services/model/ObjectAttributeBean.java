package com.riadalabs.jira.plugins.insight.services.model;

import java.util.List;

/** Stand-in for Insight's ObjectAttributeBean: the values an object holds for one attribute. */
public class ObjectAttributeBean {

	private int objectTypeAttributeId;

	private List<ObjectAttributeValueBean> objectAttributeValueBeans;

	public int getObjectTypeAttributeId() { return objectTypeAttributeId; }

	public List<ObjectAttributeValueBean> getObjectAttributeValueBeans() { return objectAttributeValueBeans; }
}
