/*
 * Active Objects entity for table XPORTER_TEMPLATE describing a template by name, owner username,
 * file name, an optional file id, scopes and used mappings, with creation and last-update dates.
 * Name, username and file name are required.
 */
package com.soldara.jiraxporter.ao.entity;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("XPORTER_TEMPLATE")
public interface XporterTemplate extends Entity {

	/**
	 * COLUMN_FILE_NAME holds FILENAME, without an underscore, to match getFilename.
	 */
	public static final String COLUMN_NAME = "NAME";
	public static final String COLUMN_DESCRIPTION = "DESCRIPTION";
	public static final String COLUMN_FILE_NAME = "FILENAME";
	public static final String COLUMN_USERNAME = "USERNAME";
	public static final String COLUMN_CREATION_DATE = "CREATION_DATE";
	public static final String COLUMN_LAST_UPDATE_DATE = "LAST_UPDATE_DATE";
	public static final String COLUMN_FILE_ID = "FILE_ID";
	public static final String COLUMN_SCOPES = "SCOPES";
	public static final String COLUMN_USED_MAPPINGS = "USED_MAPPINGS";
	
	@NotNull
	@Unique
	String getName();
    void setName(String name);
    
    @NotNull
    String getUsername();
    void setUsername(String username);
    
    
    /**
     * Both name and filename are unique, so no two templates may share either one.
     */
    @NotNull
    @Unique
    String getFilename();
    void setFilename(String filename);
    
    @StringLength(StringLength.UNLIMITED)
    String getDescription();
    void setDescription(String description);
    
    Date getCreationDate();
    void setCreationDate(Date creationDate);
    
    Date getLastUpdateDate();
    void setLastUpdateDate(Date lastUpdateDate);
    
    /**
     * The file id is optional and not unique here, unlike FILE_ID in XporterStoreTemplate.
     */
    String getFileId();
    void setFileId(String fileId);
    
    String getScopes();
    void setScopes(String scopes);
    
    /**
     * Scopes keep the default length, while used mappings are unlimited text.
     */
    @StringLength(StringLength.UNLIMITED)
    String getUsedMappings();
    void setUsedMappings(String usedMappings);
}
