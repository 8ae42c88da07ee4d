/*
 * Holds one parsed template function: the placeholder it applies to, the function name and the raw
 * parameter text, together with the fixed list of recognised function names.
 */
package com.soldara.jiraxporter.commons.document.builder.api.mapping.utils;

public class FunctionField {

    public static final String WIKI_FUNCTION = "wiki";
    public static final String HTML_FUNCTION = "html";
    public static final String ESCAPE_FUNCTION = "escape";
    public static final String DATEFORMAT_FUNCTION = "dateformat";
    public static final String DURATION_FUNCTION = "durationformat";
    public static final String FULLNAME_FUNCTION = "fullname";
    public static final String EMAILADDRESS_FUNCTION = "emailaddress";
    public static final String NUMBERFORMAT_FUNCTION = "numberformat";
    /**
     * These are the names the XporterBuilderUtils parsers accept, both in the prefix form
     * "${name(params): field}" and in the suffix form "${field|name=true}".
     */
    private static final String[] FUNCTIONS = { WIKI_FUNCTION, HTML_FUNCTION, ESCAPE_FUNCTION,
            DATEFORMAT_FUNCTION, FULLNAME_FUNCTION, NUMBERFORMAT_FUNCTION, EMAILADDRESS_FUNCTION, DURATION_FUNCTION };
    /**
     * Stored as a whole placeholder, not a bare name; for example, "${wiki: Description}" yields
     * "${ Description}" with the space kept.
     */
    private String fieldName;
    private String functionName;
    /**
     * The text between the outer parentheses; it stays null when there are none or they are empty,
     * as in "()".
     */
    private String parameters;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns a copy, so callers cannot change the shared array every parser loops over.
     */
    public static String[] getFunctions() {
        return FUNCTIONS.clone();
    }
    
}
