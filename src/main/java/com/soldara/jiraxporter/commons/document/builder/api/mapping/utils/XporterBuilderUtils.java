/*
 * Static helpers for the template engine: they find "${...}" mappings in text, separate function
 * markers from plain fields, fill in values from a field map or a MappingManager, and run the
 * result as JavaScript to evaluate "%{...}" conditions. In evaluate, the condition is cut at its
 * matching brace and passed to applyMappings. applyMappings scans placeholders with getMappingEnd
 * and groups them with normalizeFieldList, then the text after "%{" goes to executeJavascript and
 * the result is compared with "true". The MappingManager variants also rewrite iterator markers
 * through replaceIterations, which can replace the manager's clause issues, so the order of calls
 * affects later lookups. The remaining methods parse attributes, iterator markers and function
 * forms out of template text.
 */
package com.soldara.jiraxporter.commons.document.builder.api.mapping.utils;

import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleBindings;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public final class XporterBuilderUtils {
    
    private XporterBuilderUtils() {
        // private constructor
    }
    
    public static final String ISO_8601_COMP_FORMAT = "EEEE, MMMM d, yyyy h:mm:ss a z";
    public static final String DATE_TIME_FIELD_FORMAT = "dd-MM-yyyy HH:mm:ss";
    public static final String DATE_FIELD_FORMAT = "dd-MM-yyyy";
    public static final String TRUEEVAL = "true";
    public static final String JEDITOR_SERVLET_PREFIX = "servlet/jeditor";
    public static final String WATERMARK_TEXT = "Evaluation only. Created with a Trial Version of Xporter for JIRA.";
    /**
     * A Double, so convertMSToSeconds divides in floating point: 1500 ms gives 1.5, not 1.
     */
    private static final Double MS = 1000.0;
    /**
     * Where getFunctionHelper starts scanning: just past "${" and one more character of the
     * placeholder.
     */
    private static final int START_POSITION=3;

    private static final Logger LOGGER = Logger.getLogger(XporterBuilderUtils.class);

    /**
     * Returns the script's result as text. Any failure, including a script error, a null result or
     * no engine at all, is caught and gives an empty string, which evaluate treats as false.
     */
    public static String executeJavascript(String javascript) {
        try {
            ScriptEngineManager mgr = new ScriptEngineManager();
            ScriptEngine jsEngine = mgr.getEngineByName("JavaScript");
            
            // When the default lookup finds no "JavaScript" engine, a second manager built with a
            // null class loader is asked for "nashorn" by name.
            if (jsEngine == null) {
                jsEngine = new ScriptEngineManager(null).getEngineByName("nashorn");
            }

            // The bindings are empty, so no Java values reach the script; all data must already be
            // substituted into its text.
            SimpleBindings bindings = new SimpleBindings();
            
            // Curly quotes are normalised first, so quotes typed in a word processor still act as
            // JavaScript string delimiters.
            return jsEngine.eval(correctQuotes(javascript), bindings).toString();

        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Gives true only when the script's result text is exactly "true"; a filter not starting with
     * "%{" is false without running anything. Example: "%{'${Priority}' == 'High'}" with
     * Priority=High is cut to "%{'${Priority}' == 'High'", mapped to "%{'High' == 'High'", and
     * "'High' == 'High'" is run, giving "true".
     */
    public static boolean evaluate(String filter, Map<String, Object> fields) {
        String result = filter;
        if (!result.startsWith("%{")) {
            return false;
        } else {
            result = correctQuotes(result);
            int i;
            int depth = 0;
            // Brace depth finds the brace that closes "%{", so nested "${...}" mappings stay
            // inside. Text after the condition and the closing brace itself are dropped.
            for (i = 0; i < result.length(); i++) {
                if (result.charAt(i) == '{') {
                    depth++;
                } else if (result.charAt(i) == '}') {
                    depth--;
                    if (depth == 0) {
                        result = result.substring(0, i);
                        break;
                    }
                }
            }
            // Values go in JavaScript-escaped, so a quote inside a value stays part of the string
            // literal around it.
            result = XporterBuilderUtils.applyMappings(result, fields);
            LOGGER.info("Evaluating the condition: " + result);
            // substring(2) removes the "%{" prefix before the text is run.
            String evaluationResult = XporterBuilderUtils.executeJavascript(result.substring(2));
            LOGGER.info("Evaluation result: " + evaluationResult);
            if (TRUEEVAL.equals(evaluationResult))
                return true;
            else
                return false;
        }
    }
    
    /**
     * Takes the same steps as the map variant, but values come from the manager's merged mapping,
     * and iterator markers in field names are rewritten. That rewrite can replace the manager's
     * clause issues as a side effect.
     */
    public static boolean evaluate(String filter, MappingManager mappingManager) {
        String result = filter;
        if (!result.startsWith("%{")) {
            return false;
        } else {
            result = correctQuotes(result);
            int i;
            int depth = 0;
            for (i = 0; i < result.length(); i++) {
                if (result.charAt(i) == '{') {
                    depth++;
                } else if (result.charAt(i) == '}') {
                    depth--;
                    if (depth == 0) {
                        result = result.substring(0, i);
                        break;
                    }
                }
            }
            result = XporterBuilderUtils.applyMappings(result, mappingManager);
            LOGGER.info("Evaluating the condition: " + result);
            String evaluationResult = XporterBuilderUtils.executeJavascript(result.substring(2));
            LOGGER.info("Evaluation result: " + evaluationResult);
            if (TRUEEVAL.equals(evaluationResult))
                return true;
            else
                return false;
        }
    }

    public static String getAttributeValue(String attributeName, String text) {
        return getAttributeValue(attributeName, text, false);
    }
    
    /**
     * Finds the first occurrence of attributeName and reads from one character past it, the
     * assumed separator, up to the end findEnd reports; it returns empty when the name is absent.
     * For "filter" that skipped character must be '='. Example: "&{for
     * issues|filter=%{x}|limit=2}" gives "%{x}", because the inner braces balance before the '|'.
     */
    public static String getAttributeValue(String attributeName, String text, boolean ignoreSeparators) {
        if (text.contains(attributeName)) {
            int valueBeginIndex = text.indexOf(attributeName) + attributeName.length() + 1;
            if (!"filter".equals(attributeName) || text.charAt(valueBeginIndex - 1) == '=') {
                String aux = text.substring(valueBeginIndex);
                return findEnd(aux, ignoreSeparators);
            }
        }
        return "";
    }
    
    /**
     * 14 is the length of "[variableName="; the name runs up to the first ';', so
     * "[variableName=links;2]" gives "links".
     */
    public static String getIteratorVariable(String text) {
        String variable = text;
        LOGGER.debug("Start getIteratorVariable.");
        
        int startIndex = text.indexOf("[variableName=");
        int endIndex = text.indexOf(';');
        variable = text.substring(startIndex+14, endIndex);
        
        LOGGER.debug("End getIteratorVariable.");
        
        return variable;
    }
    
    /**
     * Takes the text between the first ';' and the first ']', so "[variableName=links;2]" gives
     * "2".
     */
    public static String getIteratorIndex(String text) {
        String index = text;
        LOGGER.debug("Start getIteratorIndex.");
        
        int startIndex = text.indexOf(";");
        int endIndex = text.indexOf(']');
        index = text.substring(startIndex+1, endIndex);
        
        LOGGER.debug("End getIteratorIndex.");
        
        return index;
    }
    
    /**
     * Rewrites each "[variableName=name;n]" marker to "[n]"; for example,
     * "Links[variableName=links;0].Key" becomes "Links[0].Key". When the marker's name is a key in
     * the manager's clause issues, the clause issues are replaced by that entry's value, cast to a
     * map. Each marker therefore narrows them one level, in text order, and the narrowed map stays
     * in the manager after the call.
     */
    public static String replaceIterations(String text, MappingManager mappingManager) {
        String result = text;
        if (result.contains("[variableName=")) {
            Pattern pattern = Pattern.compile("\\[variableName=\\w*;\\d*\\]");
            Matcher matcher = pattern.matcher(result);
            while (matcher.find()) {
                String variable = getIteratorVariable(matcher.group(0));
                String indexString = getIteratorIndex(matcher.group(0));
                // replace swaps every copy of the marker, while the matcher keeps scanning the
                // original string, so later markers are still found.
                result = result.replace(matcher.group(0), "[" + indexString + "]");
                if (null != mappingManager.getClauseIssues().get(variable))
                    mappingManager.setClauseIssues((Map) mappingManager.getClauseIssues().get(variable));
            }
        }
        return result;
    }
    
    /**
     * Returns the part of aux before the first '}' that closes no '{' opened within aux. Unless
     * ignoreSeparators is set, it also stops at any '|' and at a ',' outside braces: "a,b}" gives
     * "a", or "a,b" when separators are ignored. With no end found, it returns an empty string
     * rather than the whole of aux.
     */
    private static String findEnd(String aux, boolean ignoreSeparators) {
        int i;
        int position = 0;
        for (i = 0; i < aux.length(); i++) {
            if (aux.charAt(i) == '{') {
                position++;
            } else if (aux.charAt(i) == '}') {
                if (position > 0) {
                    position--;
                } else {
                    return aux.substring(0, i);
                }
            } else if (!ignoreSeparators && (aux.charAt(i) == '|' || (aux.charAt(i) == ',' && position <= 0))) {
                return aux.substring(0, i);
            }
        }
        return "";
    }
    
    /**
     * Replaces each "${...}" mapping whose field has a non-null value in fields with that value's
     * JavaScript-escaped text; mappings without a value are left as written. getMappingEnd lets
     * nested braces belong to one mapping. normalizeFieldList reduces duplicates and
     * function-suffixed forms to their base placeholder, in first-seen order.
     */
    public static String applyMappings(String text, Map<String, Object> fields) {
        ArrayList<String> fieldsOnText=new ArrayList<String>();
        int index=0;
        int end=0;
        while(index<text.length()){
            if(text.charAt(index)=='$' && index+1<text.length() && text.charAt(index+1)=='{'){
                end=getMappingEnd(text,index+2);
                if(end>-1){
                    String fieldName=text.substring(index, end);
                    fieldsOnText.add(fieldName);
                    index=end;
                }
            }
            index++;
        }
        LinkedHashSet<String> fieldsOnTextExcludeFunctions=new LinkedHashSet<String>();
        HashMap<String,ArrayList<FunctionField>> functionFieldsOnDocument=new HashMap<String, ArrayList<FunctionField>>();
        normalizeFieldList(fieldsOnText, fieldsOnTextExcludeFunctions, functionFieldsOnDocument);
        String result = text;

        for (String key : fieldsOnTextExcludeFunctions) {
            String fieldKey = getFieldName(key);
            if (fields.get(fieldKey) != null) {
                try {
                    // The key is quoted as a literal pattern and the value as a literal
                    // replacement, so '$', '\' and regex symbols in either are not interpreted.
                    result = result.replaceAll(Pattern.quote(key), Matcher.quoteReplacement(StringEscapeUtils.escapeJavaScript(fields.get(fieldKey).toString())));
                } catch (IllegalArgumentException e) {
                    result = Matcher.quoteReplacement(result).replaceAll(Pattern.quote(key), Matcher.quoteReplacement(StringEscapeUtils.escapeJavaScript(fields.get(fieldKey).toString())));
                }
                // Also fills the escape-function spellings of the same field, such as
                // "${escape:Name}" and "${Name|escape=true}", with the escaped value; other
                // function forms are left alone.
                result = result.replaceAll(getFunctionPattern(fieldKey, FunctionField.ESCAPE_FUNCTION, null), Matcher.quoteReplacement(StringEscapeUtils.escapeJavaScript(fields.get(fieldKey).toString())));
            }
        }

        return result;
    }
    
    /**
     * Performs the same substitution as the map variant, reading values from the manager's merged
     * mapping. Each field name first goes through replaceIterations, so
     * "Links[variableName=links;0].Key" is looked up as "Links[0].Key", while the text still
     * replaces the placeholder as originally written.
     */
    public static String applyMappings(String text, MappingManager mappingManager) {
        ArrayList<String> fieldsOnText = new ArrayList<String>();
        int index = 0;
        int end = 0;
        while (index < text.length()) {
            if (text.charAt(index) == '$' && index + 1 < text.length() && text.charAt(index + 1) == '{') {
                end = getMappingEnd(text, index + 2);
                if (end > -1) {
                    String fieldName = text.substring(index, end);
                    fieldsOnText.add(fieldName);
                    index = end;
                }
            }
            index++;
        }
        LinkedHashSet<String> fieldsOnTextExcludeFunctions = new LinkedHashSet<String>();
        HashMap<String, ArrayList<FunctionField>> functionFieldsOnDocument = new HashMap<String, ArrayList<FunctionField>>();
        normalizeFieldList(fieldsOnText, fieldsOnTextExcludeFunctions, functionFieldsOnDocument);
        String result = text;

        for (String key : fieldsOnTextExcludeFunctions) {
            String fieldKey = getFieldName(key);
            fieldKey = replaceIterations(fieldKey, mappingManager);
            if (mappingManager.getMergedMapping().get(fieldKey) != null) {
                try {
                    result = result.replaceAll(Pattern.quote(key), Matcher.quoteReplacement(StringEscapeUtils.escapeJavaScript(mappingManager.getMergedMapping().get(fieldKey).toString())));
                } catch (IllegalArgumentException e) {
                    result = Matcher.quoteReplacement(result).replaceAll(Pattern.quote(key), Matcher.quoteReplacement(StringEscapeUtils.escapeJavaScript(mappingManager.getMergedMapping().get(fieldKey).toString())));
                }
                // The escape pattern is built from the rewritten key, so it matches only escape
                // forms already written with the "[n]" index.
                result = result.replaceAll(getFunctionPattern(fieldKey, FunctionField.ESCAPE_FUNCTION, null), Matcher.quoteReplacement(StringEscapeUtils.escapeJavaScript(mappingManager.getMergedMapping().get(fieldKey).toString())));
            }
        }

        return result;
    }

    public static String escapeUnicode(String input) {
        StringBuilder b = new StringBuilder(input.length());
        Formatter f = new Formatter(b);
        for (char c : input.toCharArray()) {
            f.format("\\u%04x", (int) c);
        }
        f.close();
        return b.toString();
    }

    /**
     * Strips a leading "${" and a trailing "}" independently: "${Summary}" gives "Summary", and a
     * plain "Summary" comes back unchanged.
     */
    public static String getFieldName(String mapping) {
        String fieldKey = mapping;
        if (fieldKey.startsWith("${")) {
            fieldKey = fieldKey.substring(2);
        }
        if (fieldKey.endsWith("}")) {
            fieldKey = fieldKey.substring(0, fieldKey.length() - 1);
        }
        return fieldKey;
    }

    /**
     * replaceAll treats each curly quote as a pattern, but none is a regex metacharacter, so each
     * is matched literally.
     */
    public static String correctQuotes(String text) {
        String result = text.replaceAll("\u2018", "'"); // replacing single
                                                        // quote
        result = result.replaceAll("\u2019", "'"); // replacing another single
                                                   // quote
        result = result.replaceAll("\u201D", "\""); // replacing a double quote
        result = result.replaceAll("\u201C", "\""); // replacing another double
                                                    // quote

        return result;
    }

    /**
     * Returns 32 lowercase hex characters: a random UUID with its four hyphens removed.
     */
    public static String generateUUID() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Gets the template extension 
     * @param templateName name of the template with its extension
     * @return String with the template extension
     */
    public static String getTemplateExtension(String templateName) {
        // The result keeps the dot and uses the last one: "report.docx" gives ".docx" and
        // "a.tar.gz" gives ".gz".
        int mid = templateName.lastIndexOf('.'); 
        return templateName.substring(mid, templateName.length()); 
    }
    
    /**
     * start must point just past an opening "${", and depth begins at 1 for that brace. The method
     * returns the index after the matching '}', or -1 if the text ends first. Example: in "x
     * ${a{b}} y" with start 4, the brace at 5 raises depth to 2, the one at 7 lowers it to 1, and
     * the one at 8 closes it, giving 9.
     */
    public static int getMappingEnd(String text, int start) {
        int index = start;
        int forEnd = -1;
        int depth = 1;
        while (forEnd == -1 && index < text.length()) {
            if (text.charAt(index) == '{') {
                depth++;
            }
            if (text.charAt(index) == '}') {
                depth--;
                if (depth == 0) {
                    forEnd = index + 1;
                }
            }
            index++;

        }
        return forEnd;
    }

    public static double convertMSToSeconds(long timeInMiliseconds) {
        return (timeInMiliseconds / MS);
    }

    /**
     * Adds one base placeholder per new entry to fieldsOnDocument and groups the FunctionFields
     * under that base in functionFieldsOnDocument. In this overload a suffix match is kept, and
     * the prefix form is tried only when no suffix function was found.
     */
    public static void normalizeFieldList(List<String> list, Set<String> fieldsOnDocument,
            Map<String, ArrayList<FunctionField>> functionFieldsOnDocument) {
        Iterator<String> iterator = list.iterator();
        while (iterator.hasNext()) {
            String s = iterator.next();
            // The check uses the raw entry, but the set stores base names: "${A|wiki=true}" seen
            // twice adds two FunctionFields to the group, while the set holds "${A}" once.
            if (fieldsOnDocument.contains(s) == false) {
                // Whitespace is removed only for the suffix test, so "${A | wiki = true}" still
                // counts; the stored name is still cut from the original text.
                String cleanString = s.replaceAll("\\s", "");
                FunctionField functionField = null;
                String fieldName = s;
                functionField = findFunctionField(cleanString, s);
                if (functionField == null) {
                    functionField = findFunctionField(s);
                }
                if (functionField != null) {
                    ArrayList<FunctionField> functionFields = functionFieldsOnDocument.get(functionField.getFieldName());
                    if (functionFields == null) {
                        functionFields = new ArrayList<FunctionField>();
                        functionFieldsOnDocument.put(functionField.getFieldName(), functionFields);
                    }
                    functionFields.add(functionField);
                    fieldsOnDocument.add(functionField.getFieldName());
                } else {
                    fieldsOnDocument.add(fieldName);
                }
            }
        }
    }
    
    private static FunctionField findFunctionField(String cleanString, String s){
        for (String f : FunctionField.getFunctions()) {
            if (cleanString.trim().endsWith("|"+f+"=true}")) {
                FunctionField functionField = new FunctionField();
                // Keeps everything before the last '|' and restores the brace:
                // "${Summary|html=true}" gives "${Summary}".
                functionField.setFieldName(s.substring(0, s.lastIndexOf('|'))+"}");
                functionField.setFunctionName(f);
                return functionField;
            }
        }
        return null;
    }
    
    /**
     * Returns a FunctionField when the whole entry has the form "${name(params): field}" for some
     * known name, with the parameters optional, and null otherwise.
     */
    private static FunctionField findFunctionField(String s){
        FunctionField functionField = null;
        for (String f : FunctionField.getFunctions()) {
            Pattern p = Pattern.compile("\\$\\{\\s*"+f+"\\s*(\\(.*\\))?\\s*:.*\\}");
            Matcher m = p.matcher(s);
            if(m.matches()){
                functionField = getFunctionHelper(s, f);
            }
        }
        return functionField;
    }

    /**
     * Builds regex source matching one field in three spellings: bare "${key}", prefixed
     * "${function(params):key}" and suffixed "${key|function=true}". A null parameter leaves the
     * parentheses optional and free; a given parameter makes them required and literal. Whitespace
     * is allowed around the function name and "=true", but not around key, which is quoted
     * exactly.
     */
    public static String getFunctionPattern(String key, String function, String parameter) {
        if(parameter == null) {
            return "\\$\\{((\\s)*"+function+"(\\s)*(\\(.*\\))?(\\s)*:)?"+
            Pattern.quote(key)+"(\\|(\\s)*"+function+"(\\s)*=(\\s)*true(\\s)*)?\\}";
        } else {
            return "\\$\\{((\\s)*"+function+"(\\s)*\\("+
            Pattern.quote(parameter)+"\\)(\\s)*:)?"+
            Pattern.quote(key)+"(\\|(\\s)*"+function+"(\\s)*=(\\s)*true(\\s)*)?\\}";
        }
    }
    
    /**
     * getNow returns epoch milliseconds, which do not depend on the calendar's zone; UTC only
     * fixes the calendar's own fields.
     */
    private static final TimeZone TIMEZONE = TimeZone.getTimeZone("UTC");
    public static long getNow() {
        GregorianCalendar now  = new GregorianCalendar(TIMEZONE);
        return now.getTimeInMillis();
    }


    /**
     * Accepts only text starting with "%{", "${", "&{", "@{" or "!{" whose last character before
     * any trailing whitespace is '}'. So "${a} " passes and "${a" fails. Since the text must start
     * with a prefix, trim removes only trailing space, and the trimmed length locates that
     * character in the untrimmed string.
     */
    public static boolean isValidPlaceholder(String placeholder) {
        if (placeholder == null) {
            return false;
        }

        boolean checkPlaceHolderStartFirst = placeholder.startsWith("%{") || placeholder.startsWith("${") || placeholder.startsWith("&{");
        boolean checkPlaceHolderStartSecond = placeholder.startsWith("@{") || placeholder.startsWith("!{");

        if ((!checkPlaceHolderStartFirst) && (!checkPlaceHolderStartSecond)) {
            return false;
        }

        return (placeholder.length() >= 3) && (placeholder.charAt(placeholder.trim().length() - 1) == '}');
    }

    /**
     * Tries each name in turn and stops at the first whose prefix pattern matches the whole
     * placeholder, then parses it with getFunctionHelper. Suffix forms and unknown names give
     * null.
     */
    public static FunctionField getFunction(String placeholder) {
        FunctionField functionField = null;
        for (String f : FunctionField.getFunctions()) {
            Pattern p = Pattern.compile("\\$\\{\\s*"+f+"\\s*(\\(.*\\))?\\s*:.*\\}");
            Matcher m = p.matcher(placeholder);
            if(m.matches()){
                functionField = getFunctionHelper(placeholder, f);
                break;
            }
        }
        return functionField;
    }
    
    /**
     * Chosen when the caller passes a LinkedHashSet, which keeps base placeholders in first-seen
     * order, so applyMappings substitutes them in text order. Here the prefix test runs after the
     * suffix test and, when it matches, replaces the suffix result.
     */
    public static void normalizeFieldList(List<String> list, LinkedHashSet<String> fieldsOnDocument,
            Map<String, ArrayList<FunctionField>> functionFieldsOnDocument) {
        Iterator<String> iterator = list.iterator();
        while (iterator.hasNext()) {
            String s = iterator.next();
            if (fieldsOnDocument.contains(s) == false) {
                String cleanString = s.replaceAll("\\s", "");
                FunctionField functionField = null;
                String fieldName = s;
                for (String f : FunctionField.getFunctions()) {
                    if (cleanString.trim().endsWith("|"+f+"=true}")) {
                        functionField = new FunctionField();
                        functionField.setFieldName(s.substring(0, s.lastIndexOf('|'))+"}");
                        functionField.setFunctionName(f);
                        break;
                    }
                }
                for (String f : FunctionField.getFunctions()) {
                    Pattern p = Pattern.compile("\\$\\{\\s*"+f+"\\s*(\\(.*\\))?\\s*:.*\\}");
                    Matcher m = p.matcher(s);
                    if(m.matches()){
                        functionField = getFunctionHelper(s, f);
                        break;
                    }
                }
                if (functionField != null) {
                    ArrayList<FunctionField> functionFields = functionFieldsOnDocument.get(functionField.getFieldName());
                    if (functionFields == null) {
                        functionFields = new ArrayList<FunctionField>();
                        functionFieldsOnDocument.put(functionField.getFieldName(), functionFields);
                    }
                    functionFields.add(functionField);
                    fieldsOnDocument.add(functionField.getFieldName());
                } else {
                    fieldsOnDocument.add(fieldName);
                }
            }
        }
    }
    
    /**
     * Determines indexes of the field and the parameters for the function in the string given
     * @param placeholder String to find elements
     * @param f String to get function name
     * @return FunctionField indicating the function and parameters and the field to which its aplied
     */
    private static FunctionField getFunctionHelper(String placeholder, String f) {
        // Walks from START_POSITION counting parenthesis depth. The first '(' at depth 0 marks
        // where the parameters start, the ')' that returns to depth 0 marks their end, and the
        // first ':' outside parentheses ends the prefix. Example:
        // "${dateformat(dd/MM/yyyy):Created}" gives parameters "dd/MM/yyyy" and field
        // "${Created}", since everything after the ':', closing brace included, follows a restored
        // "${".
        int depth = 0;
        int index = START_POSITION;
        int parameterStart = 0;
        int parameterEnd = 0;
        while (index < placeholder.length()) {
            if (placeholder.charAt(index) == '(') {
                if (depth == 0)
                    parameterStart = index+1;
                depth++;
            } else if (placeholder.charAt(index) == ')') {
                depth--;
                if (depth == 0)
                    parameterEnd = index;
            } else if (placeholder.charAt(index) == ':' && depth <= 0) {
                break;
            }
            index++;
        }
        FunctionField functionField = new FunctionField();
        functionField.setFieldName("${"+placeholder.substring(index+1));
        functionField.setFunctionName(f);
        if (parameterEnd > parameterStart) {
            functionField.setParameters(placeholder.substring(parameterStart, parameterEnd));
        }
        
        return functionField;
    }
}
