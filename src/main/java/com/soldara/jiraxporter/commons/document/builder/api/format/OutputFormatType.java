/*
 * Lists the save formats and turns each one into the display object offered for a template.
 */
package com.soldara.jiraxporter.commons.document.builder.api.format;

import java.util.ArrayList;
import java.util.List;

/**
 * The formats a document can be saved in. The constant name is the format name; the file
 * extension is the name in lower case.
 */
public enum OutputFormatType {

    DOCX("Word document"), ODT("OpenDocument text"), PDF("PDF document"), PNG("PNG image"), RTF("Rich Text Format"),
    SVG("SVG image"), XLSX("Excel workbook");

    private final String description;

    OutputFormatType(String description) {
        this.description = description;
    }

    public String getName() {
        return name();
    }

    public XporterOutputFormat toXporterOutputFormat() {
        // Builds a new object on each call. For example, PDF gives name "PDF", extension "pdf" and
        // description "PDF document".
        return new XporterOutputFormat(name(), name().toLowerCase(), description);
    }

    /**
     * @return the names of all output formats, each usable with valueOf
     */
    public static List<String> getValues() {
        // The list follows declaration order, DOCX first and XLSX last, because values() returns
        // the constants in that order.
        List<String> values = new ArrayList<>();
        for (OutputFormatType type : values()) {
            values.add(type.name());
        }
        return values;
    }
}
