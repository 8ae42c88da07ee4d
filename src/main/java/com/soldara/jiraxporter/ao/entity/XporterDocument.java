/*
 * Active Objects entity for table XPORTER_DOCUMENT, where each getter/setter pair is one column
 * and Entity adds the integer id; document id, file type and username are required.
 */
package com.soldara.jiraxporter.ao.entity;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("XPORTER_DOCUMENT")
public interface XporterDocument extends Entity {

	/**
	 * Not null and unique, so no two rows can hold the same document id, and a row without one
	 * cannot be saved.
	 */
	@NotNull @Unique
    String getDocumentId();
    void setDocumentId(String documentId);
    
    @NotNull
    String getFileType();
    void setFileType(String fileType);
    
    /**
     * File name and template extension carry no constraint, so either may be null.
     */
    String getFileName();
    void setFileName(String fileName);
    
    String getTemplateExt();
    void setTemplateExt(String templateExt);
    
    @NotNull
    String getUsername();
    void setUsername(String username);
    
    Date getCreationDate();
    void setCreationDate(Date creationDate);
}
