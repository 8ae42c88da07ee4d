/*
 * Active Objects entity for table XP_ST_TEMP that pairs a required, unique file id with a template
 * type string.
 */
package com.soldara.jiraxporter.ao.entity;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("XP_ST_TEMP")
public interface XporterStoreTemplate extends Entity {

	/**
	 * These constants spell the columns of the two accessor pairs below.
	 */
	public static final String COLUMN_FILE_ID = "FILE_ID";
	public static final String COLUMN_TYPE_TEMPLATE = "TYPE_TEMPLATE";
	
	@NotNull @Unique
    String getFileId();
    void setFileId(String fileId);
    
    String getTypeTemplate();
    void setTypeTemplate(String typeTemplate);
}
