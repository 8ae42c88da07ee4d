/*
 * Holds regular expression sources with the regex metacharacters escaped. They match the same
 * macro openers as the plain string constants, such as &{for issues, #{for, #{if and ${, and also
 * whole placeholders, image references and subtask or link paths.
 */
package com.soldara.jiraxporter.commons.document.builder.api.mapping.utils;

/**
 * Class that has string constants for xporter macros
 */
public interface XporterMacroPatternConstants {


    String FOR_ISSUES_PATTERN = "\\&\\{for issues";

    String FOR_ENTRIES_PATTERN = "\\&\\{for entries";
    String FOR_PATTERN = "\\#\\{for";

    String FOR_PATTERN_CLAUSE = "\\#\\{for.*\\}";

    String JQL_COUNT_PATTERN = "\\$\\{jqlcount:";

    String IF_PATTERN = "#\\{if";

    /**
     * Group 1 captures the condition inside #{if (...)}. The greedy .* runs to the last ')' that
     * is followed by '}'.
     */
    String IF_PATTERN_CLAUSE = "#\\{if \\((.*)\\)\\}";

    String LINKS_PATTERN = "\\@\\{";

    String PLACE_HOLDER_START_PATTERN = "\\$\\{";

    String SINGLE_IMAGE_PATTERN = "\\$\\{(\\w*(\\[[0-9]+\\])+.)*Images\\[[0-9]+\\]+.Image(\\|.*)?\\}";

    String PALCE_HOLDER_JAVASCRIPT_START_PATTERN = "%{";
    String FIELD_PATTERN = "\\$\\{(.*?)\\}";

    /**
     * The body excludes braces, so only innermost placeholders match: in ${a${b}} it finds ${b}.
     */
    String INNER_FIELD_PATTERN = "(\\$\\{([^\\{\\}]+)\\})";

    String IMAGE_PATTERN = "\\$\\{.*Images(\\|.*)?\\}";
    String PROCESSMENT_MACROS = "((\\$\\{set\\(([a-zA-Z]|[0-9])+,(\\%\\{|\\$\\{)?.+?(\\)\\}\\)\\}|\\)\\}))|(\\%\\{(.*)\\})|(\\$\\{"
            + "[a-zA-z0-9]*:\\s*[a-zA-z0-9\\s.-_:;]*\\})|(\\$\\{\\s*\\w+\\s*(\\(.*\\))?\\s*:.*\\})|(\\$\\{(.*?)\\})|\\%\\{"
            + "([^\\$\\{\\}]*(\\$)*(\\{([^\\{\\}]+)\\})*[^\\$\\{\\}]*)+\\})|\\#\\{break\\}|\\#\\{continue\\}";
    String SUBTASKS_LINKS_PATTERN = "(Subtasks\\[\\d\\]|Links\\[\\d\\])(\\.Subtasks\\[\\d\\]|\\.Links\\[\\d\\])*";
    String EXPRESSION_WITH_IMAGES_PATTERN = "(Subtasks\\[\\d\\]|Links\\[\\d\\]|Tests\\[\\d\\])(\\.Subtasks\\[\\d\\]|\\.Links\\[\\d\\]|\\.Tests\\[\\d\\])*";
    /**
     * Group 1 is the variable name in set(name,...), meaning everything before the first comma.
     */
    String INNER_SET_VARIABLE_PATTERN = "set\\(([^,]+),";
    String PROP_MACRO_CONST = "\\$\\{prop\\(([a-zA-Z0-9\\-\\.]*),([a-zA-Z0-9\\-\\.\\s\\:\\\\]*)\\)\\}";

}
