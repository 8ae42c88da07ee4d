/*
 * Holds the regex strings and literal markers that recognise template tags in document text:
 * fields, loops, conditions, set statements, hyperlinks, script expressions, QR codes and images.
 * Composite patterns are built by concatenating shared fragments such as MAPPING_WORD_SIMPLE,
 * MAPPING_ALL and the filter/clause pieces. Editing a fragment therefore changes every pattern
 * built from it and can shift capture group numbers. The predicate methods classify a node's text,
 * some by plain substring or prefix checks and others by compiling a pattern on each call and
 * using find, so a match anywhere in the text counts.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PatternHelper {
    public static final int NUMBER_0 = 0;
    public static final int NUMBER_1 = 1;
    public static final int NUMBER_2 = 2;
    public static final int NUMBER_3 = 3;
    public static final int NUMBER_4 = 4;
    public static final int NUMBER_5 = 5;
    public static final int NUMBER_6 = 6;
    public static final int NUMBER_7 = 7;
    public static final int NUMBER_8 = 8;
    public static final int NUMBER_9 = 9;
    public static final int NUMBER_10 = 10;
    public static final int NUMBER_11 = 11;
    public static final int NUMBER_12 = 12;
    public static final int NUMBER_13 = 13;
    public static final int NUMBER_14 = 14;
    public static final int NUMBER_15 = 15;
    public static final int NUMBER_16 = 16;
    public static final int NUMBER_17 = 17;
    public static final int NUMBER_18 = 18;
    public static final String SPECIAL_CHARS = "]([^";

    public static final String LINEBREAK_RN = "\r\n";
    public static final String LINEBREAK_NR = "\n\r";
    public static final String LINEBREAK_N  = "\n";
    public static final String LINEBREAK_R  = "\r";
    public static final String HTML_BR  = "<br/>";
    public static final String HTML_NBSP = "&nbsp;";

    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    /**
     * These hold backslash-u escape text, not the characters themselves. Inside a regex character
     * class the engine reads them as the typographic single quotes, alongside the straight quote
     * between them.
     */
    public static final String SIMPLE_QUOTE = "\\u2018'\\u2019";
    public static final String DOUBLE_QUOTE = "\\u201C\"\\u201D";//patterns for processing jira rich text editor with mixed quotes
    public static final String MAPPING_START_FOR_ISSUES = "&{for issues";
    public static final String MAPPING_FOR              = "#{for";
    public static final String MAPPING_IF               = "#{if";
    public static final String MAPPING_SET              = "${set";
    public static final String MAPPING_LINK             = "@{";
    public static final String MAPPING_JAVASCRIPT       = "%{";
    public static final String MAPPING_FIELD            = "${";
    public static final String MAPPING_END_FOR_ISSUES   = "&{end}";
    public static final String MAPPING_END              = "#{end}";
    public static final String MAPPING_JQLISSUES        = "JQLIssues";
    /**
     * Greedy and, since "." skips line terminators by default, it captures to the end of the
     * current line.
     */
    public static final String MAPPING_ALL              = "(.*)";
    /**
     * Stops at the first dot, so a clause capture ends before any "." character.
     */
    public static final String MAPPING_JQL_CLAUSE_ALL   = "([^.]*)";
    public static final String MAPPING_END_TEXT         = MAPPING_ALL + "\\#\\{end}"; /* find characters before "#{end}" */
    public static final String MAPPING_END_STATEMENT    = "\\#\\{end}";
    /**
     * Matches a bracketed index such as "[0]" or "[i]"; because both parts may be empty, "[]"
     * matches too.
     */
    public static final String MAPPING_ITERATION        = "\\[\\w*\\d*\\]";
    public static final String MAPPING_ITERATION_EXPRESSION = MAPPING_ALL + "\\[\\w*\\d*\\](.*)";
    /**
     * Non-greedy, so for "${a} ${b}" group 1 is "a" only.
     */
    public static final String MAPPING_FIELD_PATTERN    = "\\$\\{(.*?)\\}"; /* find 1st occurrence */

    /**
     * Matches any run without "$", "{", "}" or "|", so a field name stops at the closing brace or
     * at a pipe option; it may be empty.
     */
    public static final String MAPPING_WORD_SIMPLE      = "([^\\$\\{\\}\\|]*)";
    public static final String MAPPING_WORD_SIMPLE_MY_BACKUP = "([\\w\\s\\.\\_]+((\\[\\w*\\d*\\].[\\w\\s\\.\\_]+)*)?)";
    /**
     * Group 2 is the optional prefix and group 3 the field, e.g. "${fullname:assignee}" gives
     * "fullname" and "assignee".
     */
    public static final String MAPPING_WORD_COMPOSED    = "\\$\\{((fullname|emailaddress|escape):)?" + MAPPING_WORD_SIMPLE + "}";
    /**
     * "${JQLIssues[0].summary}" gives group 1 "0" and group 2 "summary".
     */
    public static final String MAPPING_JQL_ISSUE_FIELD  = "\\$\\{JQLIssues\\[(\\w*\\d*)\\]\\." + MAPPING_WORD_SIMPLE + "}";
    public static final String MAPPING_JS_EXPRESSION    = "\\%\\{(.*)}";
    public static final String MAPPING_JS_EXPRESSION_FIND_LAST  = "\\[(\\%\\{[^#]*})\\]"; /* find last occurrence */

    public static final String MAPPING_HYPERLINK            = ".*" + "\\@\\{(.*)}";
    public static final String MAPPING_HYPERLINK_EXPRESSION = "\\@\\{(.*)}";
    /**
     * Both groups are greedy, so a title holding "|href=" splits at the last occurrence;
     * "title=Home|href=x" gives "Home" and "x".
     */
    public static final String MAPPING_HYPERLINK_PARTS      = "title=(.*)\\|href=(.*)";


    // Field Mappings
    public static final String MAPPING_FIELD_DATE_FORMAT    = "\\$\\{dateformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(" + MAPPING_WORD_SIMPLE + ")}";
    public static final String MAPPING_FIELD_DURATION_FORMAT= "\\$\\{durationformat\\:(" + MAPPING_WORD_SIMPLE + ")}";
    public static final String MAPPING_FIELD_DURATION_WIKI_FORMAT = "\\$\\{durationformat:\\%\\{" + MAPPING_ALL + "}}";
    public static final String MAPPING_FIELD_NUMBER_FORMAT  = "\\$\\{numberformat" + "\\([\\u201C\"\\u201D]" + "([^\\u201C\"\\u201D]*)" + "[\\u201C\"\\u201D]\\)" + "\\:(" + MAPPING_WORD_SIMPLE + ")}";
    /**
     * Takes two quoted arguments separated by a comma with optional spaces; groups 1 and 2 are the
     * arguments and group 4 is the field name.
     */
    public static final String MAPPING_FIELD_NUMBER_LOCALE_FORMAT  = "\\$\\{numberformat" + "\\([\\u201C\"\\u201D]" + "([^\\u201C\"\\u201D]*)" + "[\\u201C\"\\u201D]" + "\\s*,\\s*" + "[\\u201C\"\\u201D]" + "([^\\u201C\"\\u201D]*)" + "[\\u201C\"\\u201D]" + "\\)" + "\\:(" + MAPPING_WORD_SIMPLE + ")}";
    /**
     * "${set(total, 0)}" gives group 1 "total" and group 2 "0"; only unsigned digits match.
     */
    public static final String MAPPING_SET_VALUE     = "\\$\\{set\\((\\w+)\\s*,\\s*(\\d+)\\)}";
    /**
     * The value capture is greedy, so the closing quote used is the last quote before ")}".
     */
    public static final String MAPPING_SET_STRING    = "\\$\\{set\\((\\w+)\\s*,\\s*["+SIMPLE_QUOTE+DOUBLE_QUOTE+"](.*)["+SIMPLE_QUOTE+DOUBLE_QUOTE+"]\\)}";
    public static final String MAPPING_SET_FIELD     = "\\$\\{set\\((\\w+)\\s*,\\s*(" + MAPPING_WORD_COMPOSED + ")\\)}";
    public static final String MAPPING_SET_JS        = "\\$\\{set\\((\\w+)\\s*,\\s*(\\%\\{" + MAPPING_ALL + "})\\)}";
    /**
     * Leaves two groups open, so this is a prefix and not a valid regex on its own.
     */
    public static final String MAPPING_JQLISSUES_NEW_VARIABLE = "([\\s]*" + MAPPING_JQLISSUES + "[\\s]*\\[(";

    public static final String MAPPING_FILTER_SENTENCE             = "|filter=";
    public static final String MAPPING_FILTER                      = "(\\|filter=\\%\\{" + MAPPING_ALL + "})?";
    public static final String MAPPING_CLAUSE_SENTENCE             = "|clause=";
    public static final String MAPPING_SORTBY                      = "(\\|sortby=(date|name))";
    /**
     * The backslash escapes the leading pipe of "|clause=" so it is matched literally rather than
     * read as alternation.
     */
    public static final String MAPPING_CLAUSE                      = "(\\" + MAPPING_CLAUSE_SENTENCE + MAPPING_ALL + ")?";
    public static final String MAPPING_INLINE_CLAUSE               = "(\\" + MAPPING_CLAUSE_SENTENCE + MAPPING_JQL_CLAUSE_ALL + ")?";
    /**
     * Exactly one alternative is taken per match, and since filter and clause may be empty the
     * whole option part may match nothing.
     */
    public static final String MAPPING_FOR_FILTER_CLAUSE_SORTBY    = "(" + MAPPING_FILTER + "|" + MAPPING_CLAUSE + "|" + MAPPING_SORTBY + ")";
    public static final String MAPPING_FOR_FILTER_CLAUSE_INLINE    = "(" + MAPPING_FILTER + "|" + MAPPING_INLINE_CLAUSE + ")";
    // #{for variable=value || #{for variable=value |filter=%{}}
    public static final String MAPPING_FOR_SIMPLE                  = "\\#\\{for " + MAPPING_WORD_SIMPLE + MAPPING_FOR_FILTER_CLAUSE_SORTBY + "}";
    public static final String MAPPING_FOR_SIMPLE_INLINE           = "\\#\\{for " + MAPPING_WORD_SIMPLE + MAPPING_FOR_FILTER_CLAUSE_INLINE + "}";
    /**
     * "#{for x = y}" gives group 1 "x" and group 2 "y", with spaces around "=" allowed.
     */
    public static final String MAPPING_FOR_VARIABLE                = "\\#\\{for (\\w+)\\s*=\\s*" + MAPPING_WORD_SIMPLE + MAPPING_FOR_FILTER_CLAUSE_SORTBY + "}";
    public static final String MAPPING_FOR_VARIABLE_INLINE         = "\\#\\{for (\\w+)\\s*=\\s*" + MAPPING_WORD_SIMPLE + MAPPING_FOR_FILTER_CLAUSE_INLINE + "}";

    // '#{for}' and '#{end}' on the same line
    // #{for issue in issues|filter=%{expression}}#{end}
    public static final String MAPPING_FOR_SAMELINE_SIMPLE   = MAPPING_FOR_SIMPLE + MAPPING_END_TEXT;
    public static final String MAPPING_FOR_SAMELINE_VARIABLE = MAPPING_FOR_VARIABLE + MAPPING_END_TEXT;
    // &{for issues|filter=%{conditions}}
    public static final String MAPPING_FOR_ISSUES   = "\\&\\{for issues" + MAPPING_FILTER + "}(\\r)*";
    public static final String MAPPING_FOR_ENTRIES  = "\\&\\{for entries" + MAPPING_FILTER + "}(\\r)*";

    // #{if (%{expression})}
    public static final String MAPPING_IF_SIMPLE         = "\\#\\{if \\(" + MAPPING_JS_EXPRESSION + "\\)}";
    /* header of a same-line if, up to the first closing "})}" */
    public static final String MAPPING_IF_SAMELINE_HEADER  = "\\#\\{if \\(\\%\\{.+?(?=\\}\\)\\})\\}\\)\\}";
    public static final String MAPPING_IF_SAMELINE          = MAPPING_IF_SIMPLE + MAPPING_ALL + MAPPING_END_STATEMENT;
    /**
     * The content may hold no whitespace, so a QR tag cannot span spaces or lines.
     */
    public static final String MAPPING_QR_CODE              = "\\!\\{([^\\s\\r\\n\\t]*)}";
    /**
     * The leading and trailing ".*" let the whole tag text match with the option anywhere in it.
     */
    public static final String MAPPING_QR_CODE_WIDTH        = ".*\\|width=(\\d+).*";
    public static final String MAPPING_QR_CODE_HEIGHT       = ".*\\|height=(\\d+).*";
    public static final String MAPPING_WIKI                 = "\\$\\{wiki:" + MAPPING_WORD_SIMPLE + "}";
    public static final String MAPPING_WIKI_JS              = "\\$\\{wiki:\\%\\{" + MAPPING_ALL + "}}";
    public static final String MAPPING_HTML                 = "\\$\\{html:" + MAPPING_WORD_SIMPLE + "}";
    public static final String MAPPING_HTML_JS              = "\\$\\{html:\\%\\{" + MAPPING_ALL + "}}";

    // Images
    public static final String MAPPING_IMAGES_MAXWIDTH  = ".*\\|maxwidth=(\\d+).*";
    public static final String MAPPING_IMAGES_MAXHEIGHT = ".*\\|maxheight=(\\d+).*";
    public static final String MAPPING_IMAGES_SORTBY    = ".*\\|sortby=(name|date).*";
    /**
     * Group 1 is the path up to the last ".Image" or ".Images", and group 2 is the option text;
     * because each option pattern starts and ends with ".*", several options still match through
     * one alternative.
     */
    public static final String MAPPING_IMAGES_KEY       = "\\$\\{(.*\\.Image[s]?)((" + MAPPING_IMAGES_MAXWIDTH +"|"+ MAPPING_IMAGES_MAXHEIGHT + "|" + MAPPING_IMAGES_SORTBY +")?)}";
    public static final String MAPPING_IMAGES           = "\\$\\{Images" + "(("+ MAPPING_IMAGES_MAXWIDTH +"|"+ MAPPING_IMAGES_MAXHEIGHT +"|" + MAPPING_IMAGES_SORTBY +")?)}";

    // Others
    public static final String MAPPING_JQL_COUNT = "\\$\\{jqlcount:([^:]*)}";

    /**
     * Non-greedy, so each pair of noformat markers is captured separately.
     */
    public static final String MAPPING_NO_FORMAT = "\\{noformat\\}(.*?)\\{noformat\\}";

    public static final String INTERNAL_CUSTOM_FIELD_DELIMITER = "#&#";
    public static final String EXTERNAL_CUSTOM_FIELD_DELIMITER = "*&*";

    private PatternHelper(){}

    /**
     * The pattern is compiled on every call, and find accepts the tag anywhere in the text.
     */
    public static boolean isForIssues(String nodeText) {
        Pattern pattern = Pattern.compile(MAPPING_FOR_ISSUES);
        Matcher forIssuesContains = pattern.matcher(nodeText);
        return forIssuesContains.find();
    }

    public static boolean isForEntries(String nodeText) {
        Pattern pattern = Pattern.compile(MAPPING_FOR_ENTRIES);
        Matcher forEntriesContains = pattern.matcher(nodeText);
        return forEntriesContains.find();
    }

    public static boolean isFor(String nodeText) {
        return nodeText.contains(PatternHelper.MAPPING_FOR);
    }

    /**
     * Uses startsWith, unlike isFor, so text with leading characters before "#{if" is not an if.
     */
    public static boolean isIf(String nodeText) {
        return nodeText.startsWith(PatternHelper.MAPPING_IF);
    }

    public static boolean isHyperLink(String nodeText) {
        return nodeText.contains(PatternHelper.MAPPING_LINK);
    }

    public static boolean isSet(String nodeText) {
        return nodeText.startsWith(PatternHelper.MAPPING_SET);
    }

    /**
     * The prefix covers both "&{for issues" and "&{for entries".
     */
    public static boolean isIntentionalFor(String nodeText) {
        return nodeText.startsWith("&{for");
    }

    public static boolean isJavascript(String nodeText) {
        return nodeText.contains(PatternHelper.MAPPING_JAVASCRIPT);
    }

    public static boolean isField(String nodeText) {
        return nodeText.contains(PatternHelper.MAPPING_FIELD);
    }

    /**
     * Either the "#{end}" or the "&{end}" marker counts.
     */
    public static boolean isEnd(String nodeText) {
        return nodeText.contains(PatternHelper.MAPPING_END) || nodeText.contains(PatternHelper.MAPPING_END_FOR_ISSUES);
    }

    public static boolean isForSameLine(String nodeText) {
        Pattern patternSimple   = Pattern.compile(MAPPING_FOR_SAMELINE_SIMPLE);
        Pattern patternVariable = Pattern.compile(MAPPING_FOR_SAMELINE_VARIABLE);
        Matcher matcherSimple   = patternSimple.matcher(nodeText);
        Matcher matcherVariable = patternVariable.matcher(nodeText);

        // With ||, the variable pattern is tried only when the simple one finds nothing.
        return matcherSimple.find() || matcherVariable.find();
    }

    public static boolean isIfSameLine(String nodeText) {
        Pattern pattern = Pattern.compile(MAPPING_IF_SAMELINE);
        Matcher ifMatcher = pattern.matcher(nodeText);

        return ifMatcher.find();
    }

    public static boolean isSameLineExpression(String nodeText) {
        return PatternHelper.isForSameLine(nodeText) || PatternHelper.isIfSameLine(nodeText);
    }
}
