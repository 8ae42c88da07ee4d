/*
 * Maps Jira field names to the template expressions used to render them. Spring fills the map once
 * through afterPropertiesSet, and getFieldConfig then returns the expression stored for a name, or
 * null for any name not listed there.
 */
package com.soldara.jiraxporter.component.service;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;

public class DefaultFieldConfiguration implements XporterFieldConfiguration, InitializingBean {

	/**
	 * Entries are written only in afterPropertiesSet, so getFieldConfig returns null for every
	 * name until Spring has run it.
	 */
	private Map<String, String> config = new HashMap<>();
	
	@Override
	public String getFieldConfig(String fieldName) {
		return config.get(fieldName);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		config.put("Reporter", "${fullname:Reporter}");
        config.put("Creator", "${fullname:Creator}");
        config.put("Assignee", "${fullname:Assignee}");
        config.put("Description", "${wiki:Description}");
        config.put("Images", "#{for i=ImagesCount}${Images[i].Name}#{end}");
        config.put("Linked Issues", "#{for l=LinksCount}${Links[l].Key}#{end}");
        config.put("Status", "${StatusTranslated}");
        config.put("Priority", "${PriorityTranslated}");
        config.put("Issue Type", "${IssueTypeNameTranslated}");
	}

}
