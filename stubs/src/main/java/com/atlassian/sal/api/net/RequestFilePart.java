package com.atlassian.sal.api.net;

import java.io.File;

/** Stand-in for SAL's RequestFilePart: a file sent as one part of a multipart request. */
public class RequestFilePart {

    private final String contentType;
    private final String fileName;
    private final File file;
    private final String parameterName;

    public RequestFilePart(String contentType, String fileName, File file, String parameterName) {
        this.contentType = contentType;
        this.fileName = fileName;
        this.file = file;
        this.parameterName = parameterName;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFileName() {
        return fileName;
    }

    public File getFile() {
        return file;
    }

    public String getParameterName() {
        return parameterName;
    }
}
