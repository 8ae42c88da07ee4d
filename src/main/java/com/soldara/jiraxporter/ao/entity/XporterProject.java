/*
 * Active Objects entity for table XPORTER_PROJECT, holding a scheme id and a project id in each
 * row.
 */
package com.soldara.jiraxporter.ao.entity;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("XPORTER_PROJECT")
public interface XporterProject extends Entity {

	/**
	 * Both constants spell the columns of the accessor pairs below.
	 */
	public static final String COLUMN_SCHEME_ID = "SCHEME_ID";
    public static final String COLUMN_PROJECT_ID = "PROJECT_ID";
    
    int getSchemeId();
    void setSchemeId(int schemeId);
    
    Long getProjectId();
    void setProjectId(Long projectId);
}
