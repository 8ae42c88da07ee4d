/*
 * Active Objects entity for table XPORTER_SERVER describing a named server by type and connection
 * string, with creation and last-update dates and the user behind each. Type, name and connection
 * string are required.
 */
package com.soldara.jiraxporter.ao.entity;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("XPORTER_SERVER")
public interface XporterServer extends Entity {

	/**
	 * These constants use a SERVER_ prefix, or none in the case of CONN_STR, but their values
	 * still spell the column names.
	 */
	public static final String SERVER_TYPE = "TYPE";
    public static final String SERVER_NAME = "NAME";
    public static final String SERVER_DESCRIPTION = "DESCRIPTION";
    public static final String CONN_STR = "CONN_STR";
    public static final String SERVER_CREATION_DATE = "CREATION_DATE";
    public static final String SERVER_CREATION_DATE_BY = "CREATION_DATE_BY";
    public static final String SERVER_LAST_UPDATE_DATE = "LAST_UPDATE_DATE";
    public static final String SERVER_LAST_UPDATE_DATE_BY = "LAST_UPDATE_DATE_BY";
    
    @NotNull
    String getType();
    void setType(String type);
    
    /**
     * Not null and unique, so the name identifies one server just as the integer id does.
     */
    @NotNull
    @Unique
    String getName();
    void setName(String name);
    
    @StringLength(StringLength.UNLIMITED)
    String getDescription();
    void setDescription(String description);
    
    /**
     * The whole connection string is one unlimited text value, and it must be present.
     */
    @NotNull
    @StringLength(StringLength.UNLIMITED)
    String getConnStr();
    void setConnStr(String connStr);
    
    Date getCreationDate();
    void setCreationDate(Date creationDate);
    
    String getCreationDateBy();
    void setCreationDateBy( String creationDateBy);
    
    Date getLastUpdateDate();
    void setLastUpdateDate(Date lastUpdateDate);
    
    String getLastUpdateDateBy();
    void setLastUpdateDateBy( String lastUpdateDateBy);
}
