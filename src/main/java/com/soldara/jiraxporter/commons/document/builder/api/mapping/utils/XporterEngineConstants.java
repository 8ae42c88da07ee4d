package com.soldara.jiraxporter.commons.document.builder.api.mapping.utils;

/**
 * Constants used in the document builder module.
 *
 */
public interface XporterEngineConstants {

    /**
     * For issues terminator string.
     */
    String FOR_ISSUES_TERMINATOR = "&{end}";

    /**
     * The hashtag terminator.
     */
    String HASHTAG_TERMINATOR = "#{end}";

    /**
     * The field mapping pattern =  {@value #FIELD_MAPPING_PATTERN}.
     */
    String FIELD_MAPPING_PATTERN = "\\$\\{.*\\}";

    /**
     * The vertical iteration pattern default =  {@value #VERTICAL_ITERATION_PATTERN_DEFALT}.
     */
    String VERTICAL_ITERATION_PATTERN_DEFALT = "\\&\\{for issues\\}";
    /**
     * The vertical iteration pattern with value = {@value #VERTICAL_ITERATION_PATTERN_WITH_VALUE}.
     */
    String VERTICAL_ITERATION_PATTERN_WITH_VALUE = "\\&\\{for issues\\|mode=vertical\\}";

    /**
     * The wiki prefix = {@value #WIKI_PREFIX}.
     */
    String WIKI_PREFIX = "#fe1e1491d5c320d4632fbe4f51fe3e42#";

    /**
     * Default rows count = {@value #DEF_ROWS_COUNT}
     */
    Integer DEF_ROWS_COUNT = Integer.valueOf(2);
}
