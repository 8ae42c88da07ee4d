/*
 * Carries a generated report's bytes with their content type; the constructor stores a copy of the
 * given array (or null), while getReport returns that stored array itself rather than another
 * copy.
 */
package com.soldara.jiraxporter.component.service.dto;

public class XporterServiceResponse {

    private String contentType = null;
    private byte[] report;

    public XporterServiceResponse(String contentType, byte[] report) {
        this.contentType = contentType;
        this.report = report != null ? report.clone() : null;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getReport() {
        return report;
    }
}
