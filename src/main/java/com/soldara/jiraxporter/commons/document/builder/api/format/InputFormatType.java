/*
 * Template formats: Word, RTF, OpenDocument text and Excel workbooks. getName returns the constant
 * name.
 */
package com.soldara.jiraxporter.commons.document.builder.api.format;

/**
 * The template formats a document can be built from.
 */
public enum InputFormatType {

    DOCX, DOCM, DOTX, DOTM, RTF, ODT, XLSX, XLSM;

    public String getName() {
        return name();
    }
}
