/*
 * Active Objects entity for table XPORTER_SCHEME: a named scheme whose configuration is a single
 * unlimited text value, plus the owner's username and creation and last-update dates.
 */
package com.soldara.jiraxporter.ao.entity;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("XPORTER_SCHEME")
public interface XporterScheme extends Entity {

	public static final String COLUMN_NAME = "NAME";
	public static final String COLUMN_DESCRIPTION = "DESCRIPTION";
	public static final String COLUMN_CONFIG = "CONFIG";
	public static final String COLUMN_USERNAME = "USERNAME";
	public static final String COLUMN_CREATION_DATE = "CREATION_DATE";
	public static final String COLUMN_LAST_UPDATE_DATE = "LAST_UPDATE_DATE";
	
	/**
	 * Not null and unique, so a scheme name identifies one row just as the integer id does.
	 */
	@NotNull
	@Unique
	String getName();
    void setName(String name);
    
    String getDescription();
    void setDescription(String description);
    
    /**
     * Unlimited length, so a whole configuration fits in one column.
     */
    @StringLength(StringLength.UNLIMITED)
    String getConfig();
    void setConfig(String config);
    
    String getUsername();
    void setUsername(String username);
    
    Date getCreationDate();
    void setCreationDate(Date creationDate);
    
    Date getLastUpdateDate();
    void setLastUpdateDate(Date lastUpdateDate);
}
