/*
 * Upload targets. getValue returns the constant name, so FTP stores "FTP".
 */
package com.soldara.jiraxporter.commons.document.builder.api.format;

/**
 * The kinds of file server a document can be uploaded to. The value is the stored type.
 */
public enum ServerType {

    FTP, CONFLUENCE;

    public String getValue() {
        return name();
    }
}
