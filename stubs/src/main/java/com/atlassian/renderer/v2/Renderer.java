package com.atlassian.renderer.v2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.atlassian.renderer.RenderContext;

/**
 * Stand-in for the renderer's wiki Renderer: a plain subset of wiki markup to XHTML (paragraphs, headings,
 * lists, tables, code blocks, rules, quotes, text effects, colours, links, images, line breaks).
 */
public class Renderer {

    private static final Pattern HEADING = Pattern.compile("h([1-6])\\.\\s+(.*)");
    private static final Pattern LIST_ITEM = Pattern.compile("([*#]+)\\s+(.*)");
    private static final Pattern CELL = Pattern.compile("(\\|\\|?)((?:\\[[^\\]]*\\]|[^|])*)");
    private static final Pattern BLOCK = Pattern.compile("\\{(code|noformat)(:[^}]*)?\\}");
    private static final String[][] INLINE = {
        {"\\\\\\\\", "<br/>"},
        {"\\{\\{(.+?)\\}\\}", "<tt>$1</tt>"},
        {"\\{color:([^}]+)\\}(.*?)\\{color\\}", "<font color=\"$1\">$2</font>"},
        {"\\[([^\\]|]*)\\|([^\\]]+)\\]", "<a href=\"$2\">$1</a>"},
        {"\\[((?:https?|ftp|mailto|file):[^\\]]+)\\]", "<a href=\"$1\">$1</a>"},
        {"!([^!|\\s]+)(\\|[^!]*)?!", "<img src=\"$1\"/>"},
        {"(?<!\\w)\\*(\\S(?:.*?\\S)?)\\*(?!\\w)", "<b>$1</b>"},
        {"(?<!\\w)_(\\S(?:.*?\\S)?)_(?!\\w)", "<em>$1</em>"},
        {"(?<![\\w-])-(\\S(?:.*?\\S)?)-(?![\\w-])", "<del>$1</del>"},
        {"(?<!\\w)\\+(\\S(?:.*?\\S)?)\\+(?!\\w)", "<ins>$1</ins>"},
        {"(?<!\\w)\\^(\\S(?:.*?\\S)?)\\^(?!\\w)", "<sup>$1</sup>"},
        {"(?<!\\w)~(\\S(?:.*?\\S)?)~(?!\\w)", "<sub>$1</sub>"},
        {"\\?\\?(\\S(?:.*?\\S)?)\\?\\?", "<cite>$1</cite>"},
    };

    private final StringBuilder html = new StringBuilder();
    private final List<String> paragraph = new ArrayList<>();
    private String lists = "";
    private boolean table;

    /**
     * The context is never read, so all markup is always rendered, whereas the real renderer
     * follows the context's render mode.
     */
    public synchronized String convertWikiToXHtml(RenderContext context, String wiki) {
        html.setLength(0);
        boolean pre = false;
        for (String line : (wiki == null ? "" : wiki).split("\r?\n")) {
            String trimmed = line.trim();
            Matcher matcher;
            // Only {code} and {noformat} are known here, with their options dropped and no
            // highlighting or panel as the real renderer gives; other macros stay as text.
            if (BLOCK.matcher(trimmed).matches()) {
                closeBlocks();
                html.append(pre ? "</pre>" : "<pre>");
                pre = !pre;
            } else if (pre) {
                html.append(escape(line)).append('\n');
            } else if (trimmed.isEmpty()) {
                closeBlocks();
            } else if ((matcher = HEADING.matcher(trimmed)).matches()) {
                closeBlocks();
                html.append("<h").append(matcher.group(1)).append('>').append(inline(matcher.group(2))).append("</h").append(matcher.group(1)).append('>');
            } else if ((matcher = LIST_ITEM.matcher(trimmed)).matches()) {
                closeParagraphAndTable();
                openLists(matcher.group(1));
                html.append("<li>").append(inline(matcher.group(2))).append("</li>");
            } else if (trimmed.startsWith("|")) {
                closeParagraph();
                openLists("");
                html.append(table ? "" : "<table class='confluenceTable'><tbody>").append("<tr>");
                table = true;
                matcher = CELL.matcher(trimmed.replaceAll("\\|+$", ""));
                while (matcher.find()) {
                    String tag = matcher.group(1).length() == 2 ? "th" : "td";
                    html.append('<').append(tag).append(" class='confluence").append(tag.equals("th") ? "Th" : "Td").append("'>")
                            .append(inline(matcher.group(2).trim())).append("</").append(tag).append('>');
                }
                html.append("</tr>");
            } else if (trimmed.equals("----")) {
                closeBlocks();
                html.append("<hr/>");
            } else if (trimmed.startsWith("bq. ")) {
                closeBlocks();
                html.append("<blockquote>").append(inline(trimmed.substring(4))).append("</blockquote>");
            } else {
                closeTable();
                openLists("");
                paragraph.add(inline(line));
            }
        }
        closeBlocks();
        if (pre) {
            html.append("</pre>");
        }
        return html.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String inline(String text) {
        String result = escape(text);
        for (String[] rule : INLINE) {
            result = result.replaceAll(rule[0], rule[1]);
        }
        return result;
    }

    /** Closes the open lists that the item's markers do not continue and opens the new ones. */
    private void openLists(String markers) {
        while (!markers.startsWith(lists)) {
            html.append(lists.endsWith("#") ? "</ol>" : "</ul>");
            lists = lists.substring(0, lists.length() - 1);
        }
        for (char marker : markers.substring(lists.length()).toCharArray()) {
            html.append(marker == '#' ? "<ol>" : "<ul>");
        }
        lists = markers;
    }

    private void closeParagraph() {
        if (!paragraph.isEmpty()) {
            html.append("<p>").append(String.join("<br/>", paragraph)).append("</p>");
            paragraph.clear();
        }
    }

    private void closeTable() {
        if (table) {
            html.append("</tbody></table>");
            table = false;
        }
    }

    private void closeParagraphAndTable() {
        closeParagraph();
        closeTable();
    }

    private void closeBlocks() {
        closeParagraphAndTable();
        openLists("");
    }
}
