/*
 * Expands markup statements in a Word template in two phases: HTML, wiki, JavaScript-built wiki
 * text and JavaScript duration values. process resolves the statement's expression to a value and
 * stores it on the MarkupModel as the pre-resolved expression. It then wraps the model in a new
 * child ProcessingNodeModel and registers that child with the DocumentProcessor, along with the
 * original node for removal. processMarkup later reads that value back and either turns it into
 * HTML and inserts it through insertMarkup, or writes it into the node's range as plain text.
 * process must run on a model before processMarkup, which assumes the pre-resolved value is set
 * and repeats the same branch choices.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.Field;
import com.aspose.words.FieldType;
import com.aspose.words.Node;
import com.aspose.words.NodeType;
import com.aspose.words.Run;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.soldara.jiraxporter.commons.document.builder.api.dto.AttachmentDTO;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.api.resources.WikiImageResource;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.evaluator.ReplaceWithHtmlEvaluator;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.ImageHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.MappingHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.MarkupModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.Statement;
import com.soldara.jiraxporter.commons.document.builder.impl.common.images.utils.ImageUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.common.images.utils.SVGToPNGConverter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MarkupProcessor implements IStatementProcessor {
    private static final Logger LOGGER = Logger.getLogger(MarkupProcessor.class);

    /**
     * Receives the new child nodes and the nodes to remove, and supplies the recorded text that
     * getLastNodeFromHtml compares sibling text against.
     */
    private DocumentProcessor docProcessor;

    /**
     * Shared export state: the development-environment flag, the fields map that holds image
     * lists, the clause issues, and the component container with the duration and resource
     * managers.
     */
    private DataProcessingModel dataProcessing;

    /**
     * Built over the same DataProcessingModel, so mapping lookups and iterator replacement see the
     * same fields as this class.
     */
    private PatternProcessor patternProcessor;

    /**
     * Evaluates JavaScript expressions; callers always take the result's toString.
     */
    private JavascriptProcessor jsProcessor;

    public MarkupProcessor(DocumentProcessor docProcessor, DataProcessingModel dataProcessing) {
        this.docProcessor = docProcessor;
        this.dataProcessing = dataProcessing;
        patternProcessor = new PatternProcessor(dataProcessing);
        jsProcessor = new JavascriptProcessor();
        this.docProcessor = docProcessor;

    }

    @Override
    public void process(ProcessingNodeModel pnm, ExportProgressInfo epi) {

        LOGGER.debug("Start Markup processing.");

        MarkupModel markupModel = (MarkupModel) pnm.getStatementData();

        // Kept before iterator replacement because the wiki server branch resolves this unreplaced
        // form.
        String originalExpression = markupModel.getExpression();

        // Replace iterator patterns
        markupModel.setExpression(patternProcessor.replaceIterator(markupModel.getExpression()));

        // Stays null for types the switch does not handle, and then no pre-resolved value is set.
        Object value = null;
        switch (markupModel.getType()) {
            case Html_Field:
                LOGGER.info("Processing Html Field.");
                value = patternProcessor.replaceAndGetValueByMapping(markupModel.getExpression());
                markupModel.setPreResolvedExpression(value);
                break;
            case Html_Javascript:
                LOGGER.info("Processing Html Javascript.");
                String jsHtml = jsProcessor.processExpression(markupModel.getExpression()).toString();
                markupModel.setPreResolvedExpression(jsHtml);
                break;
            case Wiki_Field:
                LOGGER.info("Processing Wiki Field.");
                // In development the wiki field is resolved like an HTML field; processMarkup then
                // renders it with renderLocalWikiDev instead of the wiki renderer.
                if (dataProcessing.isDevelopmentEnvironment()) {
                    value = patternProcessor.replaceAndGetValueByMapping(markupModel.getExpression());
                    markupModel.setPreResolvedExpression(value);
                } else {
                    // The key is the fixed prefix plus the iterator-replaced expression. If a
                    // field exists under it, that already-rendered HTML is used; otherwise the
                    // original expression is resolved as raw wiki text. processMarkup rebuilds
                    // this same key to pick the matching rendering branch, so the two must stay in
                    // step.
                    String wikiHtmlField = "#fe1e1491d5c320d4632fbe4f51fe3e42#" + markupModel.getExpression();
                    LOGGER.debug("Getting field: " + wikiHtmlField);
                    if (patternProcessor.existFieldByKey(wikiHtmlField)) {
                        LOGGER.debug("Wiki value from JIRA Cloud.");
                        value = patternProcessor.replaceAndGetValueByMapping(wikiHtmlField);
                        LOGGER.debug(value.toString());
                        markupModel.setPreResolvedExpression(value);
                    } else {
                        LOGGER.debug("Wiki value from JIRA Server.");
                        value = patternProcessor.replaceAndGetValueByMapping(originalExpression);
                        markupModel.setPreResolvedExpression(value);
                    }
                }
                break;
            case Wiki_Javascript:
                LOGGER.info("Processing Wiki Javascript.");
                String jsWiki = jsProcessor.processExpression(markupModel.getExpression()).toString();
                markupModel.setPreResolvedExpression(jsWiki);
                break;
            case DurationFormat_Javascript:
                LOGGER.info("Processing duration format Javascript.");
                // The evaluated result decides the direction of the conversion below.
                String jsdurationformat = jsProcessor.processExpression(markupModel.getExpression()).toString();

                // A result holding duration units (w, d, h, m) is converted to a number,
                // otherwise the number is converted to a duration string
                if (jsdurationformat.contains("w") || jsdurationformat.contains("d") || jsdurationformat.contains("h") || jsdurationformat.contains("m")) {
                    // Any result containing w, d, h or m anywhere, such as "2d 4h", goes to
                    // convertToLong, so a string with other letters that include one of these also
                    // goes this way.
                    markupModel.setPreResolvedExpression(dataProcessing.getComponentContainer().getDurationManager().convertToLong(jsdurationformat));

                } else {
                    // US locale makes "," a grouping separator and "." the decimal point, so
                    // "1,500" parses as 1500. parse reads the leading number only, so "12x" gives
                    // 12. An empty result keeps 0, and a parse failure is logged and also keeps 0.
                    // longValue truncates, so 90.7 becomes 90 before convertToString.
                    NumberFormat format = NumberFormat.getInstance(Locale.US);
                    Number number = 0;
                    try {
                        if (!jsdurationformat.isEmpty()) {
                            number = format.parse(jsdurationformat);
                        }
                    } catch (ParseException e) {
                        LOGGER.error("An error occured while Xporter is trying to convert durationformat to a number", e);
                    }
                    markupModel.setPreResolvedExpression(dataProcessing.getComponentContainer().getDurationManager().convertToString(number.longValue()));

                }
                break;

            default:
                break;
        }

        // The child reuses the same document node and the same MarkupModel, which now carries the
        // pre-resolved value. It is marked unprocessed and copies the section column count and
        // section-break flag, so the document processor can place it like the original statement.
        pnm.addNewChild(new ProcessingNodeModel(Statement.Markup, pnm.getNode(), markupModel, false, null, null, pnm.getSectionColumnsCount(),
                pnm.hasSectionBreak()));

        // Registering the child queues it for later rendering, and the statement node itself is
        // marked for removal from the output.
        docProcessor.addNewProcessedChildren(pnm);
        docProcessor.addNodeAndChildrenToRemove(pnm);

        LOGGER.debug("End Markup processing.");
    }

    /**
     * Second phase: reads the value stored by process and returns the node after which processing
     * should continue, which is the last inserted node for HTML and wiki, and the statement node
     * itself otherwise.
     */
    public Node processMarkup(ProcessingNodeModel pnm) {
        LOGGER.debug("Start Html/Wiki processing.");
        MarkupModel markupModel = (MarkupModel) pnm.getStatementData();
        switch (markupModel.getType()) {
            case Html_Field:
                LOGGER.info("Processing Html Field.");
                // HTML values need no conversion and go straight to insertion.
                return insertMarkup(pnm, markupModel.getPreResolvedExpression().toString());
            case Html_Javascript:
                LOGGER.info("Processing Html Javascript.");
                return insertMarkup(pnm, markupModel.getPreResolvedExpression().toString());
            case Wiki_Field:
                LOGGER.info("Processing Wiki Field.");

                if (dataProcessing.isDevelopmentEnvironment()) {
                    // Development rendering only substitutes noformat blocks and images; it calls
                    // no wiki renderer.
                    return insertMarkup(pnm,renderLocalWikiDev(markupModel,markupModel.getPreResolvedExpression().toString()));
                } else {
                    // Same key as in process, so the branch chosen here matches the value that was
                    // stored.
                    String wikiHtmlField = "#fe1e1491d5c320d4632fbe4f51fe3e42#" + markupModel.getExpression();
                    LOGGER.debug("Getting field: " + wikiHtmlField);
                    if (patternProcessor.existFieldByKey(wikiHtmlField)) {
                        LOGGER.debug("Wiki value from JIRA Cloud.");
                        // The stored value is already HTML; only specific class-based markup is
                        // rewritten to inline styles.
                        return insertMarkup(pnm, preProcessHtml(markupModel.getPreResolvedExpression().toString()));
                    }

                    LOGGER.debug("Wiki value from JIRA Server.");
                    // Raw wiki text is rendered to HTML by the resource manager inside renderWiki
                    // before insertion.
                    return insertMarkup(pnm,  renderWiki(markupModel, markupModel.getPreResolvedExpression().toString()));
                }


            case Wiki_Javascript:
                LOGGER.info("Processing Wiki Javascript.");
                try {
                    // The original expression is compiled as a regular expression and every match
                    // in the node's range is replaced with plain text. Any failure is only logged
                    // and the node is returned unchanged.
                    pnm.getNode().getRange().replace(Pattern.compile(markupModel.getOriginalExpression()), markupModel.getPreResolvedExpression().toString());
                } catch (Exception e) {
                    LOGGER.error(e.getMessage());
                }
                return pnm.getNode();
            case DurationFormat_Javascript:
                LOGGER.info("Processing duration format Javascript.");
                try {
                    // Same plain-text substitution as for wiki JavaScript, using the duration
                    // string or number produced in process.
                    pnm.getNode().getRange().replace(Pattern.compile(markupModel.getOriginalExpression()), markupModel.getPreResolvedExpression().toString());
                } catch (Exception e) {
                    LOGGER.error(e.getMessage());
                }
                return pnm.getNode();
        }

        // Reached only for types not handled above; the handled cases return earlier and skip this
        // log line.
        LOGGER.debug("End Html/Wiki processing.");
        return pnm.getNode();
    }

    /**
     * Only exact string matches are rewritten, so a tag with extra attributes, a different quote
     * style or different class order is left as it is. The panel, table, header and cell classes
     * become inline CSS, del becomes strike and ins becomes u.
     */
    private String preProcessHtml(String html) {
        String htmlCopy = html;
        htmlCopy = htmlCopy.replaceAll("<div class=\"preformattedContent panelContent\">", "<div style=\"border: 1px solid #cccccc;border-radius: 3px 3px 3px 3px;margin: 9px 0;background: #f5f5f5; line-height: 1.33333333333333;padding: 9px 12px;display: block;\">");
        htmlCopy = htmlCopy.replaceAll("<del>", "<strike>");
        htmlCopy = htmlCopy.replaceAll("</del>", "</strike>");
        htmlCopy = htmlCopy.replaceAll("<ins>", "<u>");
        htmlCopy = htmlCopy.replaceAll("</ins>", "</u>");

        htmlCopy = htmlCopy.replaceAll("<table class='confluenceTable'>", "<table style='border-collapse:collapse;margin:5px 0 5px 2px;width:auto;'>");
        htmlCopy = htmlCopy.replaceAll("<th class='confluenceTh'>", "<th style='background: #f0f0f0; border: 1px solid #ccc; padding: 3px 4px 3px 4px; text-align: center;'>");
        htmlCopy = htmlCopy.replaceAll("<td class='confluenceTd'>", "<td style='border:1px solid #ccc;padding:3px 4px 3px 4px;'>");

        return htmlCopy;
    }

    /**
     * Returns the node that ends the inserted HTML, so the caller can continue after it.
     */
    public Node insertMarkup(ProcessingNodeModel pnm, String htmlText) {
        LOGGER.debug("Start insertHtml.");
        MarkupModel markupModel = (MarkupModel) pnm.getStatementData();
        // Link styling and tag stripping happen first, so the evaluator receives the final markup.
        String html = parseAndGetHtml(htmlText);
        try {
            // Every match of the original expression in the node's range is replaced by the HTML
            // produced through ReplaceWithHtmlEvaluator. A failure is logged and the method still
            // searches for the last node.
            pnm.getNode().getRange().replace(Pattern.compile(markupModel.getOriginalExpression()), new ReplaceWithHtmlEvaluator(html), false);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }

        LOGGER.debug("End insertHtml.");
        return getLastNodeFromHtml(pnm.getNode(), html);
    }

    /**
     * jsoup wraps any fragment in html and body elements, so the result is always the serialized
     * body element, tags included.
     */
    public String parseAndGetHtml(String htmlText) {
        String html = htmlText;

        // parse the html using jsoup
        Document doc = Jsoup.parse(html);

        // wrap links with color and text decoration
        Elements links = doc.getElementsByTag("a");
        for (Element link : links) {
            // An empty style gets both defaults. Otherwise each missing property is appended with
            // a leading "; ", so "font-weight:bold" becomes "font-weight:bold; color: rgb(0, 0,
            // 255);; text-decoration: underline;".
            String style = link.attr("style");

            //we want the links to be blue and underlined as its default
            if (style.equals("")) {
                style = "color: rgb(0, 0, 255); text-decoration: underline;";
            } else {
                //add blue color and underline only where the style does not define them
                if (!(style.contains("color"))) {
                    // contains is a plain substring test, so "background-color" also counts as a
                    // colour and blocks the blue default.
                    style += "; color: rgb(0, 0, 255);";
                }
                if (!(style.contains("text-decoration"))) {
                    style += "; text-decoration: underline;";
                }
            }

            // Links without text, such as image-only links, keep their inner HTML. Otherwise every
            // occurrence of the link text in the inner HTML is wrapped in a styled span, and text
            // split across nested tags does not match and is left unwrapped.
            if (link.text().length() > 0) {
                link.html(link.html().replace(link.text(), String.format("<span style=\"%s\">%s</span>", style, link.text())));
            }
        }

        // Serializing the body element keeps the body tags in the result.
        html = doc.getElementsByTag("body").toString();

        //ensures that amp; is not in the html
        html = html.replaceAll("amp;", "");

        //excludes blockquote tags
        html = html.replaceAll("<blockquote>", "").replaceAll("</blockquote>", "");

        return html;
    }

    /**
     * Returns "<body>content</body>" with surrounding whitespace dropped, but only when the whole
     * string is one body element. Without DOTALL, ".+" does not cross line breaks, so content
     * spanning lines fails the match and the input comes back unchanged.
     */
    public String cleanHtml(String html) {
        Matcher htmlMatcher = Pattern.compile("(<body>)([\\s\\n]*)(.+)([\\s\\n]*)(<\\/body>)").matcher(html);
        if (htmlMatcher.matches()) {
            return String.format("<body>%s</body>", htmlMatcher.group(3));
        }
        return html;
    }

    /**
     * Walks forward from node and stops at the node just before the first sibling whose trimmed
     * text equals the string the document processor recorded under that sibling's toString. For
     * example, with siblings A, B and C where only C matches, B is returned. A null node or a node
     * without a next sibling is returned as is, and with no match the last sibling is returned.
     */
    public Node getLastNodeFromHtml(Node node, String html) {
        Node nodeClone = node;
        boolean toContinue = true;
        if (nodeClone != null && nodeClone.getNextSibling() != null) {
            while (toContinue) {
                if (nodeClone.getNextSibling() == null) {
                    break;
                }
                try {
                    // A lookup that has no entry, or any other failure, throws here; the catch
                    // treats that sibling as non-matching and moves past it.
                    if (!nodeClone.getNextSibling().getText().trim().equals(docProcessor.getLastNodeStrings().get(nodeClone.getNextSibling().toString()).trim())) {
                        nodeClone = nodeClone.getNextSibling();
                    } else if (nodeClone.getNextSibling() != null) {
                        toContinue = false;
                    }
                } catch (Exception e) {
                    LOGGER.debug("Moving on...");
                    nodeClone = nodeClone.getNextSibling();
                }

            }
            return nodeClone;
        } else {
            return nodeClone;
        }
    }

    /**
     * Covers every field in the whole document, not only this node's range, so each call recolours
     * all hyperlinks again.
     */
    public void normalizeLinks(ProcessingNodeModel pnm) {

        //This method will detect any linked text and format in blue colour with underline
        //Generated links from HTML ,are getting black colour and there are no underline to differentiate

        try {
            for (Field field : pnm.getNode().getDocument().getRange().getFields()) {
                //Verify the field is the HYPERLINK
                if (field.getType() == FieldType.FIELD_HYPERLINK) {
                    // The walk starts at the field start, whose own font is set below, because the
                    // loop stops before reaching the field end.
                    Node currentNode = field.getStart();
                    // The hyperlink texts are within the Run node
                    field.getStart().getFont().setColor(Color.BLUE);
                    field.getStart().getFont().setUnderline(1);
                    // Walk the nodes in pre-order up to the end of the field
                    while (currentNode != field.getEnd()) { //HYPERLINK has FieldStart-FieldSeparator-Run-FieldEnd
                        if (currentNode.getNodeType() == NodeType.RUN) {
                            ((Run) currentNode).getFont().setColor(Color.BLUE);
                            ((Run) currentNode).getFont().setUnderline(1);
                        }
                        //Move to next node within the document
                        currentNode = currentNode.nextPreOrder(pnm.getNode().getDocument());
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage());
        }
    }

    /**
     * Takes the first of the separators "\n\r", "\r\n", "\n" and "\r" that splits the text into
     * more than one part, drops blank parts and joins the rest with that separator. "a\n\nb\n"
     * gives "a\nb".
     */
    private String getCleanNoFormatLine(String text) {
        StringBuilder result = new StringBuilder();

        String[] parts;
        String[] partsNR = text.split("\\n\\r");
        String[] partsRN = text.split("\\r\\n");
        String[] partsN = text.split("\\n");
        String[] partsR = text.split("\\r");
        String separator = "";

        // The order matters: "\n\r" and "\r\n" are tried before the single characters, so a CRLF
        // text is not split on "\n" alone and left with stray "\r" characters.
        if (partsNR.length > 1) {
            parts = partsNR;
            separator = "\n\r";
        } else if (partsRN.length > 1) {
            parts = partsRN;
            separator = "\r\n";
        } else if (partsN.length > 1) {
            parts = partsN;
            separator = "\n";
        } else if (partsR.length > 1) {
            parts = partsR;
            separator = "\r";
        } else {
            // Reached when no split gives more than one part. For example, "\n\n" splits on "\n"
            // into no parts at all because trailing empty strings are dropped, so the result is
            // "".
            parts = null;
        }

        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                if (!parts[i].trim().equals("")) {
                    result.append(parts[i]);
                    // The separator follows a kept part whenever it is not the last index, even if
                    // every later part is blank, so "a\n \n" gives "a\n".
                    if (i < parts.length - 1) {
                        result.append(separator);
                    }
                }
            }
        }

        return result.toString();
    }

    /**
     * Text without any line break is returned unchanged; otherwise blank lines are removed by
     * getCleanNoFormatLine.
     */
    public String cleanNoFormatLine(String text) {
        StringBuilder result = new StringBuilder();
        //Checking if contain'\n\r, \r\n, \n, \r in the text
        if (!text.contains("\n\r") && !text.contains("\r\n") && !text.contains("\n") && !text.contains("\r")) {
            result.append(text);
        } else {
            result.append(getCleanNoFormatLine(text));
        }
        return result.toString();
    }

    /**
     * Development variant of renderWiki. It handles noformat blocks and images in the same way but
     * passes everything else through as the stored text, without wiki rendering.
     */
    private String renderLocalWikiDev(MarkupModel markupModel, String value){
        LOGGER.debug("Start renderWiki.");

        String renderResult = "";

        String copyOfValue = value;

        StringBuilder noFORMATSTARTString = new StringBuilder("<div style='border: 1px solid #cccccc;");
        noFORMATSTARTString.append("border-radius: 3px 3px 3px 3px;margin: 9px 0;background: #f5f5f5; ");
        noFORMATSTARTString.append("line-height: 1.33333333333333;padding: 9px 12px;display: block;'>");
        noFORMATSTARTString.append("<font face='Courier New' size='3'><span style='display:block;margin: 0;padding: 0;");
        noFORMATSTARTString.append("white-space: pre;word-break: normal;max-height: 30em;overflow: auto;word-wrap:normal;'>");
        String noFORMATSTART = new String(noFORMATSTARTString);
        String noFORMATEND = "</span></font></div>";

        ArrayList<String> newLinkContents = new ArrayList<String>();
        ArrayList<String> randomLinkAnchors = new ArrayList<String>();

        // process noformat
        Matcher m = Pattern.compile("\\{noformat\\}(.*?)\\{noformat\\}",
                Pattern.DOTALL).matcher(copyOfValue);

        ArrayList<String> noFormatOccurences = new ArrayList<String>();
        ArrayList<String> randomAnchors = new ArrayList<String>();
        // check all occurrences
        while (m.find()) {
            // Escaping runs before the br and nbsp substitutions so those inserted tags and
            // entities are not escaped themselves. Only "\r\n" and "\n" become line breaks, so a
            // lone "\r" stays in the text.
            String noFormatContent = StringEscapeUtils.escapeHtml(cleanNoFormatLine(m.group(1)));
            noFormatContent = noFormatContent.replaceAll("\\r\\n", "<br/>");
            noFormatContent = noFormatContent.replaceAll("\\n", "<br/>");
            noFormatContent = noFormatContent.replaceAll(" ", "&nbsp;");
            noFormatOccurences.add(noFormatContent);
            // A UUID placeholder hides the block from image marking until the restore step below.
            // Identical blocks are all replaced by the first UUID, so later UUIDs find nothing;
            // the restored content is the same either way.
            String random = UUID.randomUUID().toString();
            randomAnchors.add(random);
            copyOfValue = copyOfValue.replace(m.group(0), random);
        }

        // Images
        String processedValue = copyOfValue.replaceAll("!(.*?)!", "!cBxAc$1cAxBc");
        renderResult = processedValue;

        Matcher m2 = Pattern.compile("!cBxAc(.*?)cAxBc", Pattern.DOTALL).matcher(processedValue);
        while (m2.find()) {
            StringBuffer sbf = new StringBuffer();

            // The marker body is wrapped back in "!" so WikiImageResource can read the resource
            // name, the thumbnail flag and the attributes.
            WikiImageResource wikiImageResource = WikiImageResource.build("!" + m2.group(1) + "!");
            String elementUrl = null;
            String finalEmentName = null;

            // Check if is Url
            if (!m2.group(1).startsWith("http")) {

                // Dates inside the attachment JSON are parsed with this pattern.
                Gson gson = new GsonBuilder().setDateFormat("EEEE, MMMM d, yyyy h:mm:ss a z").create();
                List<AttachmentDTO> images = new ArrayList<>(0);

                try {
                    // Matches a nested path such as "Subtasks[0].Links[1]", whose images are
                    // stored under "Subtasks[0].Links[1].Images". Each index matches one digit
                    // only, so "Subtasks[12]" does not match the prefix and the root "Images" list
                    // is used.
                    Matcher fieldMatcher = Pattern.compile("(Subtasks\\[\\d\\]|Links\\[\\d\\]|Tests\\[\\d\\])(\\.Subtasks\\[\\d\\]|\\.Links\\[\\d\\]|\\.Tests\\[\\d\\])*", Pattern.DOTALL).matcher(markupModel.getExpression());

                    if (fieldMatcher.find()) {
                        images = gson.fromJson(dataProcessing.getFields().get(fieldMatcher.group(0) + ".Images").toString(), new TypeToken<List<AttachmentDTO>>() {
                        }.getType());
                    } else {
                        images = gson.fromJson(dataProcessing.getFields().get("Images").toString(), new TypeToken<List<AttachmentDTO>>() {
                        }.getType());
                    }

                    LOGGER.info("Images from JSON Array.");
                } catch (Exception ex) {
                    // A missing key makes toString throw; the list then stays empty, no URL is
                    // found and the marker is removed from the output.
                    LOGGER.info("Images from URL.");
                }

                // Takes the first attachment whose name equals the resource exactly, including
                // case.
                for (AttachmentDTO attachmentDTO : images) {
                    String elementName = attachmentDTO.getName();

                    if (elementName.equals(wikiImageResource.getResource())) {
                        if (wikiImageResource.isThumbnail()) {
                            elementUrl = attachmentDTO.getThumbnailUrl();
                        } else {
                            elementUrl = attachmentDTO.getUrl();
                        }
                        finalEmentName = elementName;
                        break;
                    }
                }
            } else {
                // For URLs the alt text is the part after the last slash, so a resource ending in
                // "/img/b.png" gives "b.png".
                finalEmentName = wikiImageResource.getResource().substring(
                        wikiImageResource.getResource().lastIndexOf("/") + 1,
                        wikiImageResource.getResource().length());

                elementUrl = wikiImageResource.getResource();
            }

            // With no URL, sbf stays empty and the marker is replaced by nothing.
            if (elementUrl != null && !"".equals(elementUrl)) {

                // The image is loaded only when a dimension is missing. SVG data is converted to
                // PNG so ImageIO can read it. The one given dimension is then used with the
                // image's own size to derive the other; when neither is given, nothing is added.
                // Integer.parseInt throws NumberFormatException on a value like "50%", and that
                // exception is not an IOException, so it is not caught here.
                if ((findKeyIgnoringCase(wikiImageResource.getAttributes(), "width") == null) || (findKeyIgnoringCase(wikiImageResource.getAttributes(), "height") == null)) {

                    try {

                        byte[] imageData = dataProcessing.getComponentContainer().getResourceManager().loadResource(elementUrl);

                        if (imageData != null) {

                            if(ImageUtils.isSVGImage(imageData)){
                                SVGToPNGConverter imageConverter = new SVGToPNGConverter(imageData);
                                imageData = imageConverter.convertToSVG2PNG();
                            }

                            ByteArrayInputStream bais = new ByteArrayInputStream(imageData);

                            BufferedImage img = ImageIO.read(bais);

                            if(img != null) {
                                if(findKeyIgnoringCase(wikiImageResource.getAttributes(),"width")!=null){
                                    int width = Integer.parseInt(wikiImageResource.getAttributes().get(findKeyIgnoringCase(wikiImageResource.getAttributes(),"width")));

                                    // we want to add this even if there is no height defined yet

                                    wikiImageResource.getAttributes().put("height", String.valueOf(ImageHelper.getHeightByWidth(img.getWidth(),img.getHeight(),width)));
                                }else if(findKeyIgnoringCase(wikiImageResource.getAttributes(),"height")!=null){

                                    int height = Integer.parseInt(wikiImageResource.getAttributes().get(findKeyIgnoringCase(wikiImageResource.getAttributes(),"height")));

                                    // we want to add this even if there is no width defined yet
                                    wikiImageResource.getAttributes().put("width", String.valueOf(ImageHelper.getWidthByHeight(img.getWidth(),img.getHeight(),height)));
                                }
                            }
                        }
                    } catch (IOException e) {
                        LOGGER.error("An error has occurred while Image Size is being calculated");
                    }

                }

                // Attribute values are written in single quotes with lowercased keys, so
                // {Width=100, height=50} gives "<img src='u' alt='b.png' width='100' height='50'
                // />".
                sbf.append("<img src='").append(elementUrl).append("' alt='").append(finalEmentName).append("' ");

                if (wikiImageResource.getAttributes() != null && wikiImageResource.getAttributes().size() > 0) {
                    for (Map.Entry<String, String> entry : wikiImageResource.getAttributes().entrySet()) {
                        sbf.append(entry.getKey().toLowerCase()).append("='").append(entry.getValue()).append("' ");
                    }
                }

                sbf.append("/>");
            }
            // String.replace swaps every identical marker, so repeated references to one image are
            // all handled on the first match.
            renderResult = renderResult.replace(m2.group(0), sbf.toString());
        }

        // put back the noformat text
        for (int x = 0; x < noFormatOccurences.size(); x++) {
            renderResult = renderResult.replace(randomAnchors.get(x), noFORMATSTART + noFormatOccurences.get(x) + "</span></font></div>");
        }

        for (int x = 0; x < newLinkContents.size(); x++) {
            renderResult = renderResult.replace(randomLinkAnchors.get(x), newLinkContents.get(x));
        }

        LOGGER.debug("End renderWiki.");
        return renderResult;

    }

    /**
     * Server rendering path. noformat blocks are hidden behind UUIDs, image references are marked,
     * the remaining wiki text is rendered to HTML by the resource manager, and then the markers
     * are replaced with img tags and the blocks are restored.
     */
    public String renderWiki(MarkupModel markupModel, String value) {
        LOGGER.debug("Start renderWiki.");

        String renderResult = "";

        String copyOfValue = value;

        StringBuilder noFORMATSTARTString = new StringBuilder("<div style='border: 1px solid #cccccc;");
        noFORMATSTARTString.append("border-radius: 3px 3px 3px 3px;margin: 9px 0;background: #f5f5f5; ");
        noFORMATSTARTString.append("line-height: 1.33333333333333;padding: 9px 12px;display: block;'>");
        noFORMATSTARTString.append("<font face='Courier New' size='3'><span style='display:block;margin: 0;padding: 0;");
        noFORMATSTARTString.append("white-space: pre;word-break: normal;max-height: 30em;overflow: auto;word-wrap:normal;'>");
        String noFORMATSTART = new String(noFORMATSTARTString);
        String noFORMATEND = "</span></font></div>";

        ArrayList<String> newLinkContents = new ArrayList<String>();
        ArrayList<String> randomLinkAnchors = new ArrayList<String>();

        // process noformat
        Matcher m = Pattern.compile("\\{noformat\\}(.*?)\\{noformat\\}",
                Pattern.DOTALL).matcher(copyOfValue);

        ArrayList<String> noFormatOccurences = new ArrayList<String>();
        ArrayList<String> randomAnchors = new ArrayList<String>();
        // check all occurrences
        while (m.find()) {
            String noFormatContent = StringEscapeUtils.escapeHtml(cleanNoFormatLine(m.group(1)));
            noFormatContent = noFormatContent.replaceAll("\\r\\n", "<br/>");
            noFormatContent = noFormatContent.replaceAll("\\n", "<br/>");
            noFormatContent = noFormatContent.replaceAll(" ", "&nbsp;");
            noFormatOccurences.add(noFormatContent);
            String random = UUID.randomUUID().toString();
            randomAnchors.add(random);
            copyOfValue = copyOfValue.replace(m.group(0), random);
        }

        // Mark images so that the wiki renderer leaves them untouched
        String processedValue = copyOfValue.replaceAll("!([^!]+\\.(jpg|png|bmp|gif|tiff|svg|jpeg))!", "!cBxAc$1cAxBc")
                .replaceAll("!([^!]+\\|.*?)!", "!cBxAc$1cAxBc")
                .replaceAll("\\| !cBxAc(.*?)(\\|)(.*?)cAxBc \\|", "| !cBxAc$1cBxAcP$3cAxBc |");

        renderResult = dataProcessing.getComponentContainer().
                getResourceManager().
                renderWikiFieldToHTML(processedValue);

        // Restore the image attribute separators protected inside table cells
        renderResult = renderResult.replaceAll("!cBxAc(.*?)(cBxAcP)(.*?)cAxBc", "!cBxAc$1|$3cAxBc");

        // Scans the rendered HTML; DOTALL allows a marker whose contents the renderer split across
        // lines.
        Matcher m2 = Pattern.compile("!cBxAc(.*?)cAxBc", Pattern.DOTALL).matcher(renderResult);
        while (m2.find()) {
            StringBuffer sbf = new StringBuffer();

            WikiImageResource wikiImageResource = WikiImageResource.build("!" + m2.group(1) + "!");
            String elementUrl = null;
            String finalEmentName = null;

            // Check if is Url
            if (!m2.group(1).startsWith("http")) {

                Gson gson = new GsonBuilder().setDateFormat("EEEE, MMMM d, yyyy h:mm:ss a z").create();
                List<AttachmentDTO> images = new ArrayList<>(0);

                try {
                    Matcher fieldMatcher = Pattern.compile("(Subtasks\\[\\d\\]|Links\\[\\d\\]|Tests\\[\\d\\])(\\.Subtasks\\[\\d\\]|\\.Links\\[\\d\\]|\\.Tests\\[\\d\\])*", Pattern.DOTALL).matcher(markupModel.getExpression());

                    // For JQLIssues expressions, when the iterator variable from the unescaped
                    // original expression has an entry in the clause issues, the shared clause
                    // issues are replaced by that entry's map. This change stays on dataProcessing
                    // for later statements. Images are then read from the key formed by the
                    // expression up to its last dot plus "Images".
                    if (!markupModel.getExpression().startsWith("JQLIssues")) {
                        if (fieldMatcher.find()) {
                            images = gson.fromJson(dataProcessing.getFields().get(fieldMatcher.group(0) + ".Images").toString(), new TypeToken<List<AttachmentDTO>>() {
                            }.getType());
                        } else {
                            images = gson.fromJson(dataProcessing.getFields().get("Images").toString(), new TypeToken<List<AttachmentDTO>>() {
                            }.getType());
                        }
                    } else {
                        try {
                            // Check if iterator
                            String originalExpression = MappingHelper.unescapeMapping(markupModel.getOriginalExpression());
                            String variable = patternProcessor.getIteratorVariableFromOriginalExpression(originalExpression);
                            if (null != dataProcessing.getClauseIssues().get(variable)) {
                                dataProcessing.setClauseIssues((Map) dataProcessing.getClauseIssues().get(variable));
                            }

                            // Images stored next to the expression's field
                            images = gson.fromJson(dataProcessing.getFields().get(markupModel.getExpression().substring(0, markupModel.getExpression().lastIndexOf(".") + 1) + "Images").toString(), new TypeToken<List<AttachmentDTO>>() {
                            }.getType());
                        } catch (Exception e) {
                            LOGGER.info("Unable to load images from mapping.");
                        }
                        LOGGER.info("Images from URL.");
                    }

                    // An empty or null result, for example from JSON "null", falls back to the
                    // images stored beside the expression's field. If that lookup throws, the
                    // outer catch tries the same key once more.
                    if (images == null || images.isEmpty()) {
                        // Fall back to the images stored next to the expression's field
                        images = gson.fromJson(dataProcessing.getFields().get(markupModel.getExpression().substring(0, markupModel.getExpression().lastIndexOf(".") + 1) + "Images").toString(), new TypeToken<List<AttachmentDTO>>() {
                        }.getType());
                    }

                    LOGGER.info("Images from JSON Array.");
                } catch (Exception ex) {
                    try {
                        images = gson.fromJson(dataProcessing.getFields().get(markupModel.getExpression().substring(0, markupModel.getExpression().lastIndexOf(".") + 1) + "Images").toString(), new TypeToken<List<AttachmentDTO>>() {
                        }.getType());
                    } catch (Exception e) {
                        LOGGER.info("Unable to load images from mapping.");
                    }
                    LOGGER.info("Images from URL.");
                }

                for (AttachmentDTO attachmentDTO : images) {
                    String elementName = attachmentDTO.getName();

                    if (elementName.equals(wikiImageResource.getResource())) {
                        if (attachmentDTO.getUrl() != null && !"".equals(attachmentDTO.getUrl())) {
                            if (wikiImageResource.isThumbnail()) {
                                elementUrl = attachmentDTO.getThumbnailUrl();
                            } else {
                                elementUrl = attachmentDTO.getUrl();
                            }
                        } else {
                            elementUrl= "file://";
                            if (wikiImageResource.isThumbnail()) {
                                elementUrl += attachmentDTO.getThumbnailPath();
                            } else {
                                elementUrl += attachmentDTO.getFilePath();
                            }
                        }
                        finalEmentName = elementName;
                        break;
                    }
                }
            } else {
                finalEmentName = wikiImageResource.getResource().substring(
                        wikiImageResource.getResource().lastIndexOf("/") + 1,
                        wikiImageResource.getResource().length());

                elementUrl = wikiImageResource.getResource();
            }

            if (elementUrl != null && !"".equals(elementUrl)) {

                if ((findKeyIgnoringCase(wikiImageResource.getAttributes(), "width") == null) || (findKeyIgnoringCase(wikiImageResource.getAttributes(), "height") == null)) {

                    try {

                        byte[] imageData = dataProcessing.getComponentContainer().getResourceManager().loadResource(elementUrl);

                        if (imageData != null) {

                            if(ImageUtils.isSVGImage(imageData)){
                                SVGToPNGConverter imageConverter = new SVGToPNGConverter(imageData);
                                imageData = imageConverter.convertToSVG2PNG();
                            }

                            ByteArrayInputStream bais = new ByteArrayInputStream(imageData);

                            BufferedImage img = ImageIO.read(bais);

                            // When processImageAttribues finds a percentage size, no dimension is
                            // derived, and "50%" is written into the tag unchanged.
                            if (img != null && !processImageAttribues(wikiImageResource.getAttributes())) {
                                if (findKeyIgnoringCase(wikiImageResource.getAttributes(), "width") != null) {
                                    int width = Integer.parseInt(wikiImageResource.getAttributes().get(findKeyIgnoringCase(wikiImageResource.getAttributes(), "width")));

                                    // we want to add this even if there is no height defined yet

                                    wikiImageResource.getAttributes().put("height", String.valueOf(ImageHelper.getHeightByWidth(img.getWidth(), img.getHeight(), width)));
                                } else if (findKeyIgnoringCase(wikiImageResource.getAttributes(), "height") != null) {

                                    int height = Integer.parseInt(wikiImageResource.getAttributes().get(findKeyIgnoringCase(wikiImageResource.getAttributes(), "height")));

                                    // we want to add this even if there is no width defined yet
                                    wikiImageResource.getAttributes().put("width", String.valueOf(ImageHelper.getWidthByHeight(img.getWidth(), img.getHeight(), height)));
                                }
                            }
                        }
                    } catch (IOException e) {
                        LOGGER.error("An error has occurred while Image Size is being calculated");
                    }

                }

                sbf.append("<img src='").append(elementUrl).append("' alt='").append(finalEmentName).append("' ");

                if (wikiImageResource.getAttributes() != null && wikiImageResource.getAttributes().size() > 0) {
                    for (Map.Entry<String, String> entry : wikiImageResource.getAttributes().entrySet()) {
                        sbf.append(entry.getKey().toLowerCase()).append("='").append(entry.getValue()).append("' ");
                    }
                }

                sbf.append("/>");
            }
            renderResult = renderResult.replace(m2.group(0), sbf.toString());
        }

        // put back the noformat text
        for (int x = 0; x < noFormatOccurences.size(); x++) {
            renderResult = renderResult.replace(randomAnchors.get(x), noFORMATSTART + noFormatOccurences.get(x) + "</span></font></div>");
        }

        for (int x = 0; x < newLinkContents.size(); x++) {
            renderResult = renderResult.replace(randomLinkAnchors.get(x), newLinkContents.get(x));
        }

        LOGGER.debug("End renderWiki.");
        return renderResult;

    }

    /**
     * Returns true when a size is a percentage: both sizes are percentages, width is a percentage
     * when both are present, or the only size present is a percentage. Keys are compared exactly
     * in lowercase, unlike findKeyIgnoringCase, so "Width=50%" gives false. Null attributes give
     * false.
     */
    private boolean processImageAttribues(Map<String, String> attributes) {
        // returns true when a size is given as a percentage, so the other size is not calculated
        if (attributes != null) {

            // if both sizes are present
            if (attributes.containsKey("width") && attributes.containsKey("height")) {
                if (attributes.get("width").trim().contains("%") &&
                    attributes.get("height").trim().contains("%")) {
                    attributes.get("width").trim().replace("%","");
                    attributes.get("height").trim().replace("%","");
                    return true;
                } else if (attributes.containsKey("width") && attributes.get("width").trim().contains("%")) {
                    attributes.get("width").trim().replace("%","");
                    return true;
                } else {
                    return false;
                }
            } else if (attributes.containsKey("height") || attributes.containsKey("width")) {
                // only one size is present
                if (attributes.containsKey("height") && attributes.get("height").trim().contains("%")) {
                    attributes.get("height").trim().replace("%","");
                    return true;
                } else if (attributes.containsKey("width") && attributes.get("width").trim().contains("%")) {
                    attributes.get("width").trim().replace("%","");
                    return true;
                } else {
                    return false;
                }
            }

        }
        return false;
    }

    /**
     * Returns the key as stored, so the caller can pass it to get. The first match in iteration
     * order wins, and attr must not be null.
     */
    private String findKeyIgnoringCase(Map<String, String> attr, String key) {
        for (Map.Entry<String, String> entry : attr.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
