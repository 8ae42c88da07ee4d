package com.soldara.jiraxporter.commons.document.builder.api.mapping.utils;

/**
* Class that has string constants for xporter macros
*/
public interface XporterMacroConstants
{
    //FOR variables and other
    String STATIC_FOR_PREFIX = "&{for";
    /**
     * Starts with STATIC_FOR_PREFIX, so a startsWith check on "&{for" also accepts "&{for issues";
     * test this longer prefix first where the two must be told apart.
     */
    String FOR_ISSUES_PREFIX = "&{for issues";
    String HASHTAG_FOR_PREFIX = "#{for";
    String JQL_COUNT_PREFIX = "${jqlcount:";
    String SET_FUNCTION_PREFIX = "${set(";
    String IF_PREFIX = "#{if";
    String LINK_PREFIX = "@{*";
    String LINK_FUNCTION_PREFIX = "${link:";
    //Place holder pattern
    String PLACE_HOLDER_PREFIX = "${";
    String PALCE_HOLDER_JAVASCRIPT_PREFIX = "%{";
    /**
     * Begins with PLACE_HOLDER_PREFIX, so any startsWith check on "${" also matches this form.
     */
    String PALCE_HOLDER_JAVASCRIPT_MAPPING_PREFIX = "${%{";
    //FOR patterns constants
    String JQL_ISSUES_COUNT = "JQLIssuesCount";
    /**
     * JQL_COUNT_PREFIX without the colon, so it also matches text where other characters follow
     * "${jqlcount".
     */
    String JQL_ISSUES_COUNT_PREFIX = "${jqlcount";
    String JQL_ISSUES = "JQLIssues";
    String FOR_MODE_PARAM = "mode";
    String HEIGHTATTR="height";
    String WIDTHATTR="width";

    //Internal Customfied Field Delimiter
    String INTERNAL_CUSTOM_FIELD_DELIMITER = "#&#";
    //External Customfied Field Delimiter
    String EXTERNAL_CUSTOM_FIELD_DELIMITER = "*&*";

    //Number format Function Prefix
    String NUMBER_FORMAT_PREFIX = "${numberformat(";

    //#{break} and #{continue}
    String BREAK = "#{break}";
    String CONTINUE = "#{continue}";
}
