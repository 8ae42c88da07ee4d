/*
 * Carries one attachment's id, links, local paths, description, creation date, MIME type and size
 * as plain fields that the constructor fills and nothing changes afterwards.
 */
package com.soldara.jiraxporter.commons.document.builder.api.dto;

import java.util.Date;

/**
 * One issue attachment as handed to the builder. Lists of these travel as JSON (Gson) in the
 * mapped fields.
 */
public class AttachmentDTO {

    private long id;
    private String name;
    private String url;
    private String thumbnailUrl;
    private String filePath;
    private String thumbnailPath;
    /**
     * Description, MIME type and size have no getter here. Gson still writes and reads them in the
     * JSON, because Gson works on the fields directly.
     */
    private String description;
    /**
     * The getter returns this same Date object, so a caller that changes it also changes this
     * attachment.
     */
    private Date createdDate;
    private String mimeType;
    private long fileSize;

    public AttachmentDTO(long id, String name, String url, String thumbnailUrl, String filePath, String thumbnailPath,
            String description, Date createdDate, String mimeType, long fileSize) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
        this.filePath = filePath;
        this.thumbnailPath = thumbnailPath;
        this.description = description;
        this.createdDate = createdDate;
        this.mimeType = mimeType;
        this.fileSize = fileSize;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public Date getCreatedDate() {
        return createdDate;
    }
}
