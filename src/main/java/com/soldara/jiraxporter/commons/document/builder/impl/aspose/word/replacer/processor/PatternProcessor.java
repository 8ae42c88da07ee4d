package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.Node;
import com.aspose.words.Shape;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.MappingHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ChartModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.FieldModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ForModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.IfModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ImageModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ImagesModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.JsModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.LinkModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.MarkupModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.PatternModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.SetModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.FunctionType;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.MarkupType;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.SetType;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.SortBy;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.Statement;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * This class is responsible to regular expressions.
 *
 */
public class PatternProcessor {
    /**
     * Besides the logger, the only state is the DataProcessingModel, and every pattern is compiled
     * again on each call. Most extractors use matches() on the whole text, while the next*Mapping
     * methods use find() to locate a tag inside longer text.
     */
    private static final Logger LOGGER = Logger.getLogger(PatternProcessor.class);

    /*** The data processing model.*/
    private DataProcessingModel dataProcessing;

    /**
     * Default Constructor.
     *
     * @param dataProcessing The data processing model.
     */
    public PatternProcessor(DataProcessingModel dataProcessing) {
        this.dataProcessing = dataProcessing;
    }

    /**
     * Extract text from the Shape node or from Text node.
     *
     * @param statement The type of command.
     * @param node      The Shape node or the Text node.
     * @return {ForModel, IfModel, ChartModel} or null.
     */
    public Object extractData(Statement statement, Node node) {
        LOGGER.debug("Start extractData.");

        // Trimmed so that leading or trailing whitespace, including a paragraph-end '\r', does not
        // defeat the whole-text matches below.
        String nodeText = node.getText().trim();

        switch (statement) {
            // The #{for issues} data information.
            case ForIssues:
                LOGGER.info("Extract 'for issues' data.");
                ForModel forModel = new ForModel();

                // The whole trimmed text must be "&{for issues}", optionally with "|filter=%{...}"
                // and trailing carriage returns. Group 2 is the filter text and is null without a
                // filter. When nothing matches, an empty ForModel is returned rather than null.
                Matcher forIssuesMatcher = Pattern.compile("\\&\\{for issues(\\|filter=\\%\\{(.*)})?}(\\r)*")
                        .matcher(nodeText);

                if (forIssuesMatcher.matches()) {
                    forModel.setExpression(forIssuesMatcher.group(0));
                    forModel.setOriginalExpression(forIssuesMatcher.group(0));
                    // This form never carries a loop variable.
                    forModel.setVariableName(null);
                    forModel.setFilterExpression(forIssuesMatcher.group(2));
                    forModel.setFilter(forIssuesMatcher.group(0).contains("|filter="));
                }

                return forModel;

            case For:
                LOGGER.info("Extract 'for' data.");
                // extractForData uses find() rather than matches(). The options group offers
                // filter, clause and sortby as alternatives, so a tag carries one of them.
                return extractForData(node,
                        "\\#\\{for ([^\\$\\{\\}\\|]*)((\\|filter=\\%\\{(.*)})?|(\\|clause=(.*))?|(\\|sortby=(date|name)))}",
                        "\\#\\{for (\\w+)\\s*=\\s*([^\\$\\{\\}\\|]*)((\\|filter=\\%\\{(.*)})?|(\\|clause=(.*))?|(\\|sortby=(date|name)))}");

            // The #{if} data information.
            case If:
                LOGGER.info("Extract 'if' data.");
                IfModel ifModel = new IfModel();

                // matches() needs the whole trimmed text to be the tag. The greedy group runs to
                // the final "})}". Example: "#{if (%{a > 1})}" gives "a > 1".
                Matcher propMatcher = Pattern.compile("\\#\\{if \\(\\%\\{(.*)}\\)}").matcher(nodeText);

                if (propMatcher.matches()) {
                    ifModel.setExpression(propMatcher.group(1));
                    ifModel.setOriginalExpression(propMatcher.group(0));
                }

                return ifModel;

            // The #{chart} data information.
            case Chart:
                LOGGER.info("Extract 'chart' data.");
                ChartModel chartModel = new ChartModel();
                // Chart requires the node to be a Shape; any other node type throws
                // ClassCastException here. An OLE object keeps its ProgId, and a shape without OLE
                // data is handled as an image.
                if (null != ((Shape) node).getOleFormat()) {
                    String oleFormatProgId = ((Shape) node).getOleFormat().getProgId();
                    chartModel.setisOleFormat(true);
                    chartModel.setProgId(oleFormatProgId);
                } else {
                    //Shape is an image
                    chartModel.setisOleFormat(false);
                }
                chartModel.setProcessed(false);

                return chartModel;

            // Other statements give null, while the cases above always return a model even when
            // their pattern fails.
            default:
                LOGGER.debug("End extractData.");
                return null;
        }
    }

    /**
     * Extract set data from ${set(...)}.
     *
     * @param nodeText The text to be extracted.
     * @return SetModel.
     */
    public Object extractSetData(String nodeText) {
        LOGGER.debug("Start extractSetData.");

        SetModel setModel = new SetModel();

        // Apply matches in the (...) expression with four types: value, string, field and javascript.
        Matcher setValueMatcher = Pattern.compile("\\$\\{set\\((\\w+)\\s*,\\s*(\\d+)\\)}").matcher(nodeText);
        // Accepts straight and curly single or double quotes, and the opening and closing marks
        // need not be the same kind. The greedy group runs to the last quote before ")}", so inner
        // quotes stay in the value. Example: "${set(name, 'It's ok')}" gives variable "name" and
        // value "It's ok".
        Matcher setStringMatcher = Pattern.compile("\\$\\{set\\((\\w+)\\s*,\\s*[\\u2018'\\u2019\\u201C\"\\u201D](.*)[\\u2018'\\u2019\\u201C\"\\u201D]\\)}")
                .matcher(nodeText);
        Matcher setFieldMatcher = Pattern.compile("\\$\\{set\\((\\w+)\\s*,\\s*(\\$\\{((fullname|emailaddress|escape):)?([^\\$\\{\\}\\|]*)})\\)}")
                .matcher(nodeText);
        Matcher setJsMatcher = Pattern.compile("\\$\\{set\\((\\w+)\\s*,\\s*(\\%\\{(.*)})\\)}").matcher(nodeText);

        // Extract the information from the type field detected.
        if (setValueMatcher.matches()) {
            LOGGER.info("Set type 'Value'.");
            setModel.setType(SetType.Value);
            setModel.setExpression(setValueMatcher.group(0));
            setModel.setVariableName(setValueMatcher.group(1));
            setModel.setVariableValue(setValueMatcher.group(2));
            setModel.setPattern("\\$\\{set\\((\\w+)\\s*,\\s*(\\d+)\\)}");
        } else if (setStringMatcher.matches()) {
            LOGGER.info("Set type 'String'.");
            setModel.setType(SetType.String);
            setModel.setExpression(setStringMatcher.group(0));
            setModel.setVariableName(setStringMatcher.group(1));
            setModel.setVariableValue(setStringMatcher.group(2));
            setModel.setPattern("\\$\\{set\\((\\w+)\\s*,\\s*[\\u2018'\\u2019\\u201C\"\\u201D](.*)[\\u2018'\\u2019\\u201C\"\\u201D]\\)}");
        } else if (setFieldMatcher.matches()) {
            LOGGER.info("Set type 'Field'.");
            setModel.setType(SetType.Field);
            setModel.setExpression(setFieldMatcher.group(0));
            setModel.setVariableName(setFieldMatcher.group(1));
            setModel.setVariableValue(setFieldMatcher.group(2));
            setModel.setPattern("\\$\\{set\\((\\w+)\\s*,\\s*(\\$\\{((fullname|emailaddress|escape):)?([^\\$\\{\\}\\|]*)})\\)}");
        } else if (setJsMatcher.matches()) {
            LOGGER.info("Set type 'Javascript'.");
            setModel.setType(SetType.Javascript);
            setModel.setExpression(setJsMatcher.group(0));
            setModel.setVariableName(setJsMatcher.group(1));
            setModel.setPattern("\\$\\{set\\((\\w+)\\s*,\\s*(\\%\\{(.*)})\\)}");
            // Group 2 still carries the "%{...}" wrapper; this strips it so the value is the bare
            // script.
            Matcher setJsExpMatcher = Pattern.compile("\\%\\{(.*)}").matcher(setJsMatcher.group(2));
            if (setJsExpMatcher.matches()) {
                setModel.setVariableValue(setJsExpMatcher.group(1));
            }
        }

        LOGGER.debug("End extractSetData.");
        return setModel;
    }

    /**
     * Set Field Model data.
     *
     * @param fieldModel   The Field model.
     * @param expression   The expression to be extracted.
     * @param functionType The function type.
     * @param fieldName    The field name.
     * @param format       The expression format.
     * @param locale       The expression locale.
     * @param pattern      The expression pattern.
     * @return Field Model with data.
     */
    public FieldModel setFieldModelData(FieldModel fieldModel, String expression, FunctionType functionType,
                                        String fieldName, String format, String locale, String pattern) {
        // Overwrites all six properties, including with null, and returns the same instance it
        // received.
        fieldModel.setExpression(expression);
        fieldModel.setFunctionType(functionType);
        fieldModel.setFieldName(fieldName);
        fieldModel.setFormat(format);
        fieldModel.setLocale(locale);
        fieldModel.setPattern(pattern);

        return fieldModel;
    }

    /**
     * Extract field data.
     *
     * @param nodeText The text of the Shape node or the Text node.
     * @return FieldModel.
     */
    public Object extractFieldData(String nodeText) {
        LOGGER.debug("Start extractFieldData.");

        FieldModel fieldModel = new FieldModel();

        // Apply matches for all expressions and search for the expression type.
        Matcher jqlCountMatcher = Pattern.compile("\\$\\{jqlcount:([^:]*)}").matcher(nodeText);
        Matcher dateFormatMatcher = Pattern.compile("\\$\\{dateformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\$\\{\\}\\|]*))}")
                .matcher(nodeText);
        Matcher durationFormatMatcher = Pattern.compile("\\$\\{durationformat\\:(([^\\$\\{\\}\\|]*))}")
                .matcher(nodeText);
        Matcher numberFormatMatcher = Pattern.compile("\\$\\{numberformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\$\\{\\}\\|]*))}")
                .matcher(nodeText);
        Matcher wikiMatcher = Pattern.compile("\\$\\{wiki:([^\\$\\{\\}\\|]*)}").matcher(nodeText);
        Matcher htmlMatcher = Pattern.compile("\\$\\{html:([^\\$\\{\\}\\|]*)}").matcher(nodeText);
        Matcher localeFormatMatcher = Pattern.compile("\\$\\{numberformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\s*,\\s*[\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\$\\{\\}\\|]*))}")
                .matcher(nodeText);
        Matcher jqlIssueMatcher = Pattern.compile("\\$\\{JQLIssues\\[(\\w*\\d*)\\]\\.([^\\$\\{\\}\\|]*)}")
                .matcher(nodeText);

        // Extract the information from the type detected.
        if (jqlIssueMatcher.matches()) {
            LOGGER.info("Field type 'JqlIssueField'.");
            // Example: ${JQLIssues[i].Summary} gives field "Summary" and iteration variable "i".
            fieldModel = setFieldModelData(fieldModel, jqlIssueMatcher.group(0), FunctionType.JqlIssueField,
                    jqlIssueMatcher.group(2), null, null, "\\$\\{JQLIssues\\[(\\w*\\d*)\\]\\.([^\\$\\{\\}\\|]*)}");
            fieldModel.setJqlIssuesIterationVar(jqlIssueMatcher.group(1));
        } else if (jqlCountMatcher.matches()) {
            LOGGER.info("Field type 'JqlCount'.");
            fieldModel = setFieldModelData(fieldModel, jqlCountMatcher.group(0), FunctionType.JqlCount,
                    jqlCountMatcher.group(1), null, null, "\\$\\{jqlcount:([^:]*)}");
        } else if (dateFormatMatcher.matches()) {
            LOGGER.info("Field type 'DateFormat'.");
            // Group 1 is the format and group 2 the field; only straight or curly double quotes
            // are accepted. Example: ${dateformat("dd/MM/yyyy"):Created} gives format "dd/MM/yyyy"
            // and field "Created".
            fieldModel = setFieldModelData(fieldModel, dateFormatMatcher.group(0), FunctionType.DateFormat,
                    dateFormatMatcher.group(2), dateFormatMatcher.group(1), null,
                    "\\$\\{dateformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\$\\{\\}\\|]*))}");
        } else if (durationFormatMatcher.matches()) {
            LOGGER.info("Field type 'DurationFormat'.");
            fieldModel = setFieldModelData(fieldModel, durationFormatMatcher.group(0), FunctionType.DurationFormat,
                    durationFormatMatcher.group(1), null, null, "\\$\\{durationformat\\:(([^\\$\\{\\}\\|]*))}");
        } else if (localeFormatMatcher.matches()) {
            LOGGER.info("Field type 'Locale NumberFormat'.");
            // Group 1 is the locale, group 2 the number format and group 3 the field. Escape
            // sequences such as \t in the format are turned into the actual characters. Example:
            // ${numberformat("de", "#,##0.00"):Total} gives locale "de", format "#,##0.00" and
            // field "Total".
            fieldModel = setFieldModelData(fieldModel, localeFormatMatcher.group(0), FunctionType.NumberFormat,
                    localeFormatMatcher.group(3), StringEscapeUtils.unescapeJava(localeFormatMatcher.group(2)),
                    localeFormatMatcher.group(1),
                    "\\$\\{numberformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\s*,\\s*[\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\$\\{\\}\\|]*))}");
        } else if (numberFormatMatcher.matches()) {
            LOGGER.info("Field type 'NumberFormat'.");
            fieldModel = setFieldModelData(fieldModel, numberFormatMatcher.group(0), FunctionType.NumberFormat,
                    numberFormatMatcher.group(2), StringEscapeUtils.unescapeJava(numberFormatMatcher.group(1)), null,
                    "\\$\\{numberformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\$\\{\\}\\|]*))}");
        } else if (wikiMatcher.matches()) {
            LOGGER.info("Wiki'.");
            fieldModel = setFieldModelData(fieldModel, wikiMatcher.group(0), FunctionType.Wiki, wikiMatcher.group(1),
                    null, null, "\\$\\{wiki:([^\\$\\{\\}\\|]*)}");
        } else if (htmlMatcher.matches()) {
            LOGGER.info("Html'.");
            fieldModel = setFieldModelData(fieldModel, htmlMatcher.group(0), FunctionType.Html, htmlMatcher.group(1),
                    null, null, "\\$\\{html:([^\\$\\{\\}\\|]*)}");
        } else {
            LOGGER.info("Field type 'None'.");

            // The catch-all pattern and type None are set first. getFieldData then fills in the
            // expression and may set a function type. Text matching no pattern keeps a null
            // expression.
            fieldModel = setFieldModelData(fieldModel, null, FunctionType.None, null, null, null,
                    "\\$\\{((fullname|emailaddress|escape):)?([^\\$\\{\\}\\|]*)}");

            fieldModel = getFieldData(nodeText, fieldModel);
        }

        LOGGER.debug("End extractFieldData.");
        return fieldModel;
    }

    private FieldModel getFieldData(String nodeText, FieldModel fieldModel) {
        // Validate the standard fields.
        Matcher fieldMatcher = Pattern.compile("\\$\\{((fullname|emailaddress|escape):)?([^\\$\\{\\}\\|]*)}")
                .matcher(nodeText);

        if (fieldMatcher.matches()) {
            String expression = fieldMatcher.group(0);

            fieldModel.setExpression(expression);

            // The field name is set only when the expression contains ':', so a plain ${Summary}
            // leaves it unset here. ${fullname:Reporter} gives FullName and field "Reporter".
            // ${Custom:Field} has no known prefix, so it gets field "Custom:Field" and keeps type
            // None.
            if (expression.contains(":")) {
                fieldModel.setFieldName(fieldMatcher.group(3));

                if (fieldMatcher.group(2) != null) {
                    switch (fieldMatcher.group(2)) {
                        case "fullname":
                            LOGGER.info("Field type 'fullname'.");
                            fieldModel.setFunctionType(FunctionType.FullName);
                            break;

                        case "emailaddress":
                            LOGGER.info("Field type 'emailaddress'.");
                            fieldModel.setFunctionType(FunctionType.EmailAddress);
                            break;

                        case "escape":
                            LOGGER.info("Field type 'escape'.");
                            fieldModel.setFunctionType(FunctionType.Escape);
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        return fieldModel;
    }

    /**
     * Extract Hyper Link data.
     *
     * @param nodeText The text to be extracted.
     * @return Link model.
     */
    public LinkModel extractLinkData(String nodeText) {
        LOGGER.debug("Start extractLinkData.");

        LinkModel linkModel = new LinkModel();

        // Apply validation for the links.
        Matcher linkMatcher = Pattern.compile(".*\\@\\{(.*)}").matcher(nodeText);

        if (linkMatcher.matches()) {
            linkModel.setExpression(linkMatcher.group(1));
        }

        LOGGER.debug("End extractLinkData.");
        return linkModel;
    }

    /**
     * Extract Javascript data from the % expression.
     *
     * @param nodeText The text to be extracted.
     * @return Javascript model.
     */
    public JsModel extractJavascriptData(String nodeText) {
        LOGGER.debug("Start extractJavascriptData.");

        JsModel jsModel = new JsModel();

        // Apply validation for the java script.
        Matcher jsMatcher = Pattern.compile("\\%\\{(.*)}").matcher(nodeText);

        if (jsMatcher.matches()) {
            jsModel.setExpression(jsMatcher.group(1));
        }

        LOGGER.debug("End extractJavascriptData.");
        return jsModel;
    }

    /**
     * Extract QR Code data.
     *
     * @param nodeText The text to be extracted.
     * @return Image model.
     */
    public ImageModel extractQRCodeData(String nodeText) {
        LOGGER.debug("Start extractQRCodeData.");

        ImageModel qrCodeModel = new ImageModel();

        // Apply validation for the QR Code.
        Matcher qrCodeMatcher = Pattern.compile("\\!\\{([^\\s\\r\\n\\t]*)}").matcher(nodeText);

        if (qrCodeMatcher.matches()) {
            if (qrCodeMatcher.group(1).contains("|")) {
                // The part before the first '|' is the expression, so a body starting with '|'
                // gives an empty expression. Example: !{ABC|width=100|height=50} gives expression
                // "ABC", width 100 and height 50. For a body of only '|' characters, split returns
                // an empty array, and the whole body is kept instead.
                String[] exprs = qrCodeMatcher.group(1).split("\\|");

                if (exprs != null && exprs.length > 0) {
                    qrCodeModel.setExpression(exprs[0]);
                } else {
                    qrCodeModel.setExpression(qrCodeMatcher.group(1));
                }
            } else {
                qrCodeModel.setExpression(qrCodeMatcher.group(1));
            }

            Matcher widthMatcher = Pattern.compile(".*\\|width=(\\d+).*").matcher(qrCodeMatcher.group(1));
            Matcher heightMatcher = Pattern.compile(".*\\|height=(\\d+).*").matcher(qrCodeMatcher.group(1));
            if (widthMatcher.matches()) {
                // Only digits are matched, but a value beyond the int range throws
                // NumberFormatException. Absent options become null; when the whole pattern fails,
                // width and height are not touched.
                qrCodeModel.setWidth(Integer.parseInt(widthMatcher.group(1)));
            } else {
                qrCodeModel.setWidth(null);
            }
            if (heightMatcher.matches()) {
                qrCodeModel.setHeight(Integer.parseInt(heightMatcher.group(1)));
            } else {
                qrCodeModel.setHeight(null);
            }
        }

        LOGGER.debug("End extractQRCodeData.");
        return qrCodeModel;
    }

    /**
     * Extract the image data.
     *
     * @param nodeText        The text to be extracted.
     * @param sortByForImages The sort option for the images.
     * @return Image model.
     */
    public ImagesModel extractImageData(String nodeText, String sortByForImages) {
        LOGGER.debug("Start extractImageData.");
        ImagesModel imageModel = new ImagesModel();

        // Apply validation for the images.
        Matcher imgMatcher = Pattern.compile("\\$\\{Images((.*\\|maxwidth=(\\d+).*|.*\\|maxheight=(\\d+).*|.*\\|sortby=(name|date).*)?)}")
                .matcher(nodeText);
        Matcher mapImgMatcher = Pattern.compile("\\$\\{(.*\\.Image[s]?)((.*\\|maxwidth=(\\d+).*|.*\\|maxheight=(\\d+).*|.*\\|sortby=(name|date).*)?)}")
                .matcher(nodeText);

        // Check the sort and specify the particular expressions.
        if (imgMatcher.matches() || mapImgMatcher.matches()) {
            String expression = "";
            // Apply matches to the filter expression to find $Images.
            if (imgMatcher.matches()) {
                imageModel.setExpression(imgMatcher.group(0));
                imageModel.setMapKey("Images");
                imageModel.setPattern("\\$\\{Images((.*\\|maxwidth=(\\d+).*|.*\\|maxheight=(\\d+).*|.*\\|sortby=(name|date).*)?)}");
                expression = imgMatcher.group(1);
            }

            // Apply matches to the filter expression to find $[MAPVAR].Image[s].
            if (mapImgMatcher.matches()) {
                imageModel.setExpression(mapImgMatcher.group(0));
                imageModel.setMapKey(mapImgMatcher.group(1));
                imageModel.setPattern("\\$\\{(.*\\.Image[s]?)((.*\\|maxwidth=(\\d+).*|.*\\|maxheight=(\\d+).*|.*\\|sortby=(name|date).*)?)}");
                expression = mapImgMatcher.group(2);
            }

            // Apply matches to the filter expression, to find maxwidth, maxheight and sortby.
            Matcher maxWidthMatcher = Pattern.compile(".*\\|maxwidth=(\\d+).*").matcher(expression);
            Matcher maxHeightMatcher = Pattern.compile(".*\\|maxheight=(\\d+).*").matcher(expression);
            Matcher sortByMatcher = Pattern.compile(".*\\|sortby=(name|date).*").matcher(expression);

            if (maxWidthMatcher.matches()) {
                imageModel.setMaxWidth(Integer.parseInt(maxWidthMatcher.group(1)));
            } else {
                imageModel.setMaxWidth(null);
            }

            if (maxHeightMatcher.matches()) {
                imageModel.setMaxHeight(Integer.parseInt(maxHeightMatcher.group(1)));
            } else {
                imageModel.setMaxHeight(null);
            }
            // The caller's sort option applies first, checked by substring, with "name" winning
            // over "date". A sortby in the tag then overrides it. Sort becomes None only when
            // neither is given. A caller value naming neither leaves the sort unset if the tag has
            // none.
            if (null != sortByForImages && !"".equals(sortByForImages)) {
                if (sortByForImages.contains("name")) {
                    imageModel.setSortby(SortBy.Name);
                } else if (sortByForImages.contains("date")) {
                    imageModel.setSortby(SortBy.Date);
                }
            }
            if (sortByMatcher.matches()) {
                switch (sortByMatcher.group(1)) {
                    case "name":
                        LOGGER.info("Sort by name.");
                        imageModel.setSortby(SortBy.Name);
                        break;
                    case "date":
                        LOGGER.info("Sort by date.");
                        imageModel.setSortby(SortBy.Date);
                        break;
                    default:
                        break;
                }
            }

            if ((null == sortByForImages || "".equals(sortByForImages)) && !sortByMatcher.matches()) {
                LOGGER.info("Without sort.");
                imageModel.setSortby(SortBy.None);
            }
        }

        LOGGER.debug("End extractImageData.");

        return imageModel;
    }

    /**
     * Extract the data html, wiki, and javascript based on the pattern 'html:' or 'wiki:'.
     *
     * @param nodeText the text to be extracted.
     * @return the markup model.
     */
    public MarkupModel extractMarkupData(String nodeText) {
        LOGGER.debug("Start extractMarkupData.");
        MarkupModel markupModel = new MarkupModel();

        // Apply matches to the HTML expression.
        Matcher htmlMatcher = Pattern.compile("\\$\\{html:([^\\$\\{\\}\\|]*)}").matcher(nodeText);
        Matcher htmlJsMatcher = Pattern.compile("\\$\\{html:\\%\\{(.*)}}").matcher(nodeText);

        // Apply matchers to the Markup expression.
        Matcher wikiMatcher = Pattern.compile("\\$\\{wiki:([^\\$\\{\\}\\|]*)}").matcher(nodeText);
        Matcher wikiJsMatcher = Pattern.compile("\\$\\{wiki:\\%\\{(.*)}}").matcher(nodeText);
        Matcher durationformatJsMatcher = Pattern.compile("\\$\\{durationformat:\\%\\{(.*)}}").matcher(nodeText);

        // Extract the information from the Html field detected.
        if (htmlMatcher.matches()) {
            LOGGER.info("Html field.");
            markupModel.setExpression(htmlMatcher.group(1));
            markupModel.setType(MarkupType.Html_Field);
            markupModel.setPattern(htmlMatcher.pattern());
        } else if (htmlJsMatcher.matches()) {
            LOGGER.info("Html javascript.");
            markupModel.setExpression(htmlJsMatcher.group(1));
            markupModel.setType(MarkupType.Html_Javascript);
            markupModel.setPattern(htmlJsMatcher.pattern());
            /* Extract the information from the Markup field detected. */
        } else if (wikiMatcher.matches()) {
            LOGGER.info("Wiki field.");
            markupModel.setExpression(wikiMatcher.group(1));
            markupModel.setType(MarkupType.Wiki_Field);
            markupModel.setPattern(wikiMatcher.pattern());
        } else if (wikiJsMatcher.matches()) {
            LOGGER.info("Wiki javascript.");
            markupModel.setExpression(wikiJsMatcher.group(1));
            markupModel.setType(MarkupType.Wiki_Javascript);
            markupModel.setPattern(wikiJsMatcher.pattern());
        } else if (durationformatJsMatcher.matches()) {
            LOGGER.info("durationformat javascript.");
            markupModel.setExpression(durationformatJsMatcher.group(1));
            markupModel.setType(MarkupType.DurationFormat_Javascript);
            markupModel.setPattern(durationformatJsMatcher.pattern());
        }

        LOGGER.debug("End extractMarkupData.");
        return markupModel;
    }

    /**
     * Extract the data of a #{for ...} operation.
     *
     * @param node            the Shape node or the Text node with the para node.
     * @param simplePattern   simple pattern, without variables. Ex. #{for attachments} returns 'attachments'.
     * @param variablePattern pattern with variable, Ex. #{for n = attachments}.
     * @return for model {@link ForModel}.
     */
    public ForModel extractForData(Node node, String simplePattern, String variablePattern) {
        LOGGER.debug("Start extractForData.");

        String nodeText = node.getText().trim();

        ForModel forModel = new ForModel();
        Matcher varMatcher = Pattern.compile(variablePattern).matcher(nodeText);
        Matcher simpleMatcher = Pattern.compile(simplePattern).matcher(nodeText);

        // The variable form is tried first because the simple pattern's expression group also
        // accepts "n = attachments" and would return that whole text as the expression. Both use
        // find(), so the tag may sit inside other text. Example: "#{for c = Comments|filter=%{x >
        // 1}}" gives variable "c", expression "Comments" and filter "x > 1".
        if (varMatcher.find()) {
            LOGGER.info("For with variable.");

            forModel.setExpression(varMatcher.group(2));
            forModel.setVariableName(varMatcher.group(1));
            forModel.setFilterExpression(varMatcher.group(5));
            forModel.setFilter(varMatcher.group(0).contains("|filter="));
            forModel.setClauseExpression(varMatcher.group(7));
            forModel.setClause(varMatcher.group(0).contains("|clause="));
            forModel.setOriginalExpression(varMatcher.group(0));
            forModel.setSortBy(varMatcher.group(3));
        } else if (simpleMatcher.find()) {
            LOGGER.info("For without variable.");

            forModel.setExpression(simpleMatcher.group(1));
            // Without an explicit variable the loop variable defaults to "n".
            forModel.setVariableName("n");
            forModel.setFilterExpression(simpleMatcher.group(4));
            forModel.setFilter(simpleMatcher.group(0).contains("|filter="));
            forModel.setClauseExpression(simpleMatcher.group(6));
            forModel.setClause(simpleMatcher.group(0).contains("|clause="));
            forModel.setOriginalExpression(simpleMatcher.group(0));
            forModel.setSortBy(simpleMatcher.group(2));
        }

        LOGGER.debug("End extractForData.");
        return forModel;
    }

    /**
     * Extract the data which is in-between the #{if } | #{end} in the same line.
     *
     * @param node the Shape node or the Text node with the para node.
     * @return the if model {@link IfModel}.
     */
    public Object extractIfSameLine(Node node) {
        LOGGER.debug("Start extractIfSameLine.");

        String nodeText = node.getText().trim();

        IfModel ifModel = new IfModel();

        // Apply matches to the tag #{if} and #{end}.
        Matcher ifMatcher = Pattern.compile("\\#\\{if \\(\\%\\{(.*)}\\)}(.*)\\#\\{end}").matcher(nodeText);

        if (ifMatcher.find()) {
            ifModel.setExpression(ifMatcher.group(1));
            ifModel.setSameLineExpression(ifMatcher.group(0));
            ifModel.setSameLineInsideExpression(ifMatcher.group(2));
        }

        LOGGER.debug("End extractIfSameLine.");
        return ifModel;
    }

    /**
     * This function verifies if the expression is a 'Value', 'String', 'Field' or 'Javascript'.
     *
     * @param expression the expression to be verified.
     * @return the SetModel.
     */
    public SetModel nextSetMapping(String expression) {
        LOGGER.debug("Start nextSetMapping.");

        String[] patterns = new String[4];
        patterns[0] = "\\$\\{set\\((\\w+)\\s*,\\s*(\\$\\{((fullname|emailaddress|escape):)?([^\\$\\{\\}\\|]*)})\\)}";
        patterns[1] = "\\$\\{set\\((\\w+)\\s*,\\s*(\\%\\{(.*)})\\)}";
        patterns[2] = "\\$\\{set\\((\\w+)\\s*,\\s*(\\d+)\\)}";
        patterns[3] = "\\$\\{set\\((\\w+)\\s*,\\s*[\\u2018'\\u2019\\u201C\"\\u201D](.*)[\\u2018'\\u2019\\u201C\"\\u201D]\\)}";

        // Patterns are tried in array order, and the first one found anywhere in the text wins,
        // not the earliest tag in the text. extractSetData then classifies the found substring
        // again using its own order. Returns null when nothing is found.
        for (String pattern : patterns) {
            String next = nextMapping(expression, pattern);

            if (next != null) {
                SetModel setModel = (SetModel) extractSetData(next);
                LOGGER.debug("End nextSetMapping.");

                return setModel;
            }
        }

        LOGGER.debug("End nextSetMapping.");
        return null;
    }

    /**
     * This function verifies if the expression is a Field.
     *
     * @param expression the expression to be verified.
     * @return the FieldModel.
     */
    public FieldModel nextFieldMapping(String expression) {
        LOGGER.debug("Start nextFieldMapping.");

        String[] patterns = new String[6];
        patterns[0] = "\\$\\{jqlcount:([^:]*)}";
        patterns[1] = "\\$\\{JQLIssues\\[(\\w*\\d*)\\]\\.([^\\$\\{\\}\\|]*)}";
        patterns[2] = "\\$\\{dateformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\$\\{\\}\\|]*))}";
        patterns[3] = "\\$\\{numberformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\$\\{\\}\\|]*))}";
        patterns[4] = "\\$\\{numberformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\s*,\\s*[\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\$\\{\\}\\|]*))}";
        patterns[5] = "\\$\\{((fullname|emailaddress|escape):)?([^\\$\\{\\}\\|]*)}";

        // The catch-all ${...} comes last because it also matches the specific forms. With it
        // last, a ${jqlcount:...} later in the text is returned ahead of an earlier plain ${...}.
        for (String pattern : patterns) {
            String next = nextMapping(expression, pattern);

            if (next != null) {
                FieldModel fieldModel = (FieldModel) extractFieldData(next);
                LOGGER.debug("End nextFieldMapping.");

                return fieldModel;
            }
        }

        LOGGER.debug("End nextFieldMapping.");
        return null;
    }

    /**
     * This function verifies if the expression is a Hyperlink.
     *
     * @param expression the expression to be verified.
     * @return the LinkModel.
     */
    public LinkModel nextHyperLinkMapping(String expression) {
        LOGGER.debug("Start nextHyperLinkMapping.");

        // Get the next mapping, hyperlink.
        String next = nextMapping(expression, ".*\\@\\{(.*)}");

        // If the mapping belongs to one of the pre-defined mappings.
        if (next != null) {
            LinkModel linkModel = extractLinkData(next);
            LOGGER.debug("End nextHyperLinkMapping.");

            return linkModel;
        }

        LOGGER.debug("End nextHyperLinkMapping.");
        return null;
    }

    /**
     * This function verifies if the expression is a Javascript.
     *
     * @param expression the expression to be verified.
     * @return the JsModel.
     */
    public JsModel nextJavascriptMapping(String expression) {
        LOGGER.debug("Start nextJavascriptMapping.");

        // Get the next mapping, javascript.
        String next = nextMapping(expression, "\\%\\{(.*)}");

        // If the mapping belongs to one of the pre-defined mappings.
        if (next != null) {
            JsModel jsModel = extractJavascriptData(next);
            LOGGER.debug("End nextJavascriptMapping.");

            return jsModel;
        }

        LOGGER.debug("End nextJavascriptMapping.");
        return null;
    }


    /**
     * This function verifies if the expression is a QRCode.
     *
     * @param expression the expression to be verified.
     * @return the ImageModel.
     */
    public ImageModel nextQRCodeMapping(String expression) {
        LOGGER.debug("Start nextQRCodeMapping.");

        // Get the next mapping, QR Code.
        String next = nextMapping(expression, "\\!\\{([^\\s\\r\\n\\t]*)}");

        // If the mapping belongs to one of the pre-defined mappings.
        if (next != null) {
            ImageModel qrCodeModel = extractQRCodeData(next);
            LOGGER.debug("End nextQRCodeMapping.");

            return qrCodeModel;
        }

        LOGGER.debug("End nextQRCodeMapping.");
        return null;
    }

    /**
     * This function verifies if the expression is a Image.
     *
     * @param expression   the expression to be verified.
     * @param sortByImages It checks the sort types.
     * @return the ImagesModel.
     */
    public ImagesModel nextImageMapping(String expression, String sortByImages) {
        LOGGER.debug("Start nextImageMapping.");

        String[] patterns = new String[2];
        patterns[0] = "\\$\\{Images((.*\\|maxwidth=(\\d+).*|.*\\|maxheight=(\\d+).*|.*\\|sortby=(name|date).*)?)}";
        patterns[1] = "\\$\\{(.*\\.Image[s]?)((.*\\|maxwidth=(\\d+).*|.*\\|maxheight=(\\d+).*|.*\\|sortby=(name|date).*)?)}";

        // Get the next mapping, image.
        for (String pattern : patterns) {
            String next = nextMapping(expression, pattern);

            // If the mapping belongs to one of the pre-defined mappings.
            if (next != null) {
                ImagesModel imageModel = extractImageData(next, sortByImages);
                LOGGER.debug("End nextImageMapping.");

                return imageModel;
            }
        }

        LOGGER.debug("End nextImageMapping.");
        return null;
    }

    /**
     * This function verifies if the expression is a Markup.
     *
     * @param expression the expression to be verified.
     * @return the MarkupModel.
     */
    public MarkupModel nextMarkupMapping(String expression) {
        LOGGER.debug("Start nextMarkupMapping.");

        String[] patterns = new String[5];
        patterns[0] = "\\$\\{html:([^\\$\\{\\}\\|]*)}";
        patterns[1] = "\\$\\{html:\\%\\{(.*)}}";
        patterns[2] = "\\$\\{wiki:([^\\$\\{\\}\\|]*)}";
        patterns[3] = "\\$\\{wiki:\\%\\{(.*)}}";
        patterns[4] = "\\$\\{durationformat:\\%\\{(.*)}}";

        for (String pattern : patterns) {
            String next = nextMapping(expression, pattern);

            if (next != null) {
                MarkupModel markupModel = extractMarkupData(next);
                LOGGER.debug("End nextMarkupMapping.");

                return markupModel;
            }
        }

        LOGGER.debug("End nextMarkupMapping.");
        return null;
    }

    /**
     * Verifies if the node's text contains a field, image, link, set, markup or other mapping.
     *
     * @param node The field's node to be verified.
     * @return true, if the node's text contains any valid mapping.
     */
    public boolean hasSomeMapping(Node node) {
        LOGGER.debug("Start hasSomeMapping.");

        // All mappings allowed.
        String[] patterns = new String[18];
        // The array length must equal the number of entries filled, since a leftover null entry
        // would make Pattern.compile throw. No for, if or end pattern is listed, so a node holding
        // only operation tags gives false.
        patterns[0] = "\\$\\{((fullname|emailaddress|escape):)?([^\\$\\{\\}\\|]*)}";
        patterns[1] = "\\%\\{(.*)}";
        patterns[2] = "\\@\\{(.*)}";
        patterns[3] = "\\$\\{dateformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\$\\{\\}\\|]*))}";
        patterns[4] = "\\$\\{numberformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\$\\{\\}\\|]*))}";
        patterns[5] = "\\$\\{numberformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\s*,\\s*[\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\$\\{\\}\\|]*))}";
        patterns[6] = "\\$\\{set\\((\\w+)\\s*,\\s*(\\d+)\\)}";
        patterns[7] = "\\$\\{set\\((\\w+)\\s*,\\s*[\\u2018'\\u2019\\u201C\"\\u201D](.*)[\\u2018'\\u2019\\u201C\"\\u201D]\\)}";
        patterns[8] = "\\$\\{set\\((\\w+)\\s*,\\s*(\\$\\{((fullname|emailaddress|escape):)?([^\\$\\{\\}\\|]*)})\\)}";
        patterns[9] = "\\$\\{set\\((\\w+)\\s*,\\s*(\\%\\{(.*)})\\)}";
        patterns[10] = "\\$\\{wiki:([^\\$\\{\\}\\|]*)}";
        patterns[11] = "\\$\\{wiki:\\%\\{(.*)}}";
        patterns[12] = "\\$\\{html:([^\\$\\{\\}\\|]*)}";
        patterns[13] = "\\$\\{html:\\%\\{(.*)}}";
        patterns[14] = "\\$\\{Images((.*\\|maxwidth=(\\d+).*|.*\\|maxheight=(\\d+).*|.*\\|sortby=(name|date).*)?)}";
        patterns[15] = "\\$\\{jqlcount:([^:]*)}";
        patterns[16] = "\\!\\{([^\\s\\r\\n\\t]*)}";
        patterns[17] = "\\$\\{(.*\\.Image[s]?)((.*\\|maxwidth=(\\d+).*|.*\\|maxheight=(\\d+).*|.*\\|sortby=(name|date).*)?)}";

        for (String pattern : patterns) {
            // Searches the node's whole range text, untrimmed, rather than getText() as the
            // extractors do.
            if (nextMapping(node.getRange().getText(), pattern) != null) {
                LOGGER.debug("End hasSomeMapping.");
                return true;
            }
        }

        LOGGER.debug("End hasSomeMapping.");
        return false;
    }

    /**
     * This function returns the next mapping found.
     *
     * @param text             The value to be found the mapping.
     * @param includeOperation The flag to indicated if it must or not consider the #{ } as mappings.
     * @return the mapping value.
     */
    public String getNextMappingBackup(String text, boolean includeOperation) {
        LOGGER.debug("Start getNextMapping.");

        if (text != null) {
            // All patterns are joined into one alternation, so find() returns the leftmost tag in
            // the text; at the same start position the alternative listed first wins. More %s than
            // arguments throws MissingFormatArgumentException, while extra arguments are silently
            // ignored.
            String allPatternsInOne = String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s",
                    "\\$\\{((fullname|emailaddress|escape):)?([^\\$\\{\\}\\|]*)}", "\\%\\{(.*)}", "\\@\\{(.*)}",
                    "\\$\\{dateformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\$\\{\\}\\|]*))}",
                    "\\$\\{numberformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\$\\{\\}\\|]*))}",
                    "\\$\\{numberformat\\([\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\s*,\\s*[\\u201C\"\\u201D]([^\\u201C\"\\u201D]*)[\\u201C\"\\u201D]\\)\\:(([^\\$\\{\\}\\|]*))}",
                    "\\$\\{set\\((\\w+)\\s*,\\s*(\\d+)\\)}",
                    "\\$\\{set\\((\\w+)\\s*,\\s*[\\u2018'\\u2019\\u201C\"\\u201D](.*)[\\u2018'\\u2019\\u201C\"\\u201D]\\)}",
                    "\\$\\{set\\((\\w+)\\s*,\\s*(\\$\\{((fullname|emailaddress|escape):)?([^\\$\\{\\}\\|]*)})\\)}",
                    "\\$\\{set\\((\\w+)\\s*,\\s*(\\%\\{(.*)})\\)}", "\\$\\{wiki:([^\\$\\{\\}\\|]*)}",
                    "\\$\\{wiki:\\%\\{(.*)}}", "\\$\\{html:([^\\$\\{\\}\\|]*)}", "\\$\\{html:\\%\\{(.*)}}",
                    "\\$\\{Images((.*\\|maxwidth=(\\d+).*|.*\\|maxheight=(\\d+).*|.*\\|sortby=(name|date).*)?)}",
                    "\\$\\{jqlcount:([^:]*)}", "\\!\\{([^\\s\\r\\n\\t]*)}",
                    "\\$\\{(.*\\.Image[s]?)((.*\\|maxwidth=(\\d+).*|.*\\|maxheight=(\\d+).*|.*\\|sortby=(name|date).*)?)}");

            // For, if and end tags are added as further alternatives after all field tags.
            if (includeOperation) {
                allPatternsInOne += String.format("|%s|%s|%s|%s",
                        "\\#\\{for ([^\\$\\{\\}\\|]*)((\\|filter=\\%\\{(.*)})?|(\\|clause=(.*))?|(\\|sortby=(date|name)))}",
                        "\\#\\{for (\\w+)\\s*=\\s*([^\\$\\{\\}\\|]*)((\\|filter=\\%\\{(.*)})?|(\\|clause=(.*))?|(\\|sortby=(date|name)))}",
                        "\\#\\{if \\(\\%\\{(.*)}\\)}", "\\#\\{end}");
            }

            Matcher matcher = Pattern.compile(allPatternsInOne).matcher(text);

            if (matcher.find()) {
                LOGGER.debug("End getNextMapping.");
                return matcher.group(0);
            }
        }

        LOGGER.debug("End getNextMapping.");
        return null;
    }

    /**
     * This function returns the next mapping operation found.
     *
     * @param text The value to be found the mapping.
     * @return the mapping pattern model.
     */
    public PatternModel getNextOperationMapping(String text) {
        LOGGER.debug("Start getNextOperationMapping.");

        if (text != null) {
            // This set differs from the extractors: clause text may not contain '.', sortby is not
            // accepted, and the if pattern is lazy, stopping at the first "})}" instead of the
            // last. The match is returned with its start and end offsets, end exclusive. Example:
            // in "A #{end} B" the result is "#{end}" from 2 to 8.
            String allPatternsInOne = String.format("%s|%s|%s|%s",
                    "\\#\\{for ([^\\$\\{\\}\\|]*)((\\|filter=\\%\\{(.*)})?|(\\|clause=([^.]*))?)}",
                    "\\#\\{for (\\w+)\\s*=\\s*([^\\$\\{\\}\\|]*)((\\|filter=\\%\\{(.*)})?|(\\|clause=([^.]*))?)}",
                    "\\#\\{if \\(\\%\\{.+?(?=\\}\\)\\})\\}\\)\\}", "\\#\\{end}");

            Matcher matcher = Pattern.compile(allPatternsInOne).matcher(text);

            if (matcher.find()) {
                LOGGER.debug("End getNextOperationMapping.");
                return new PatternModel(matcher.group(), matcher.start(), matcher.end());
            }
        }

        LOGGER.debug("End getNextOperationMapping.");
        return null;
    }

    /**
     * This function returns the first match of the pattern found in the text.
     *
     * @param text    the expression to be verified.
     * @param pattern a pattern from the mapping.
     * @return the string if it matches some mapping.
     */
    public String nextMapping(String text, String pattern) {
        LOGGER.debug("Start nextMapping.");

        // Uses find(), so the match may sit anywhere in the text, and only group 0 is returned. A
        // null text gives null, but the pattern is compiled first, so an invalid pattern throws
        // either way.
        Pattern p = Pattern.compile(pattern);

        if (text != null) {
            Matcher m = p.matcher(text);

            if (m.find()) {
                LOGGER.debug("End nextMapping.");
                return m.group(0);
            }
        }

        LOGGER.debug("End nextMapping.");
        return null;
    }

    /**
     * This function replaces the key of the iterator with its value. This can be used to change `$[n].Images` to
     * `$[2].Images`.
     *
     * @param text the expression to be replaced.
     * @return the expression replaced.
     */
    public String replaceIterator(String text) {
        String textClone = text;

        LOGGER.debug("Start replaceIterator.");
        // For each iterator variable, every "[key]" is replaced by "[value]", in the map's
        // iteration order. Example: with n mapped to 2, "$[n].Images" becomes "$[2].Images". The
        // text must not be null.
        Iterator it = dataProcessing.getIteratorVars().entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();

            if (textClone.contains("[" + pair.getKey() + "]")) {
                textClone = textClone.replace("[" + pair.getKey() + "]", "[" + pair.getValue() + "]");
            }
        }

        LOGGER.debug("End replaceIterator.");
        return textClone;
    }

    /**
     * This function checks if the text has the iterator variable. For instance, if expression is
     * "...JQLIssues[i].Field..." then return the "i".
     *
     * @param text the text to check.
     * @return the variable of the iterator, or the text itself if none is found.
     */
    public String getIteratorVariable(String text) {
        String variable = text;

        LOGGER.debug("Start getIteratorVariable.");
        // If several keys occur in the text, the last one in map iteration order wins. If none
        // occurs, the whole text is returned, not null. Example: "JQLIssues[i].Field" with i
        // defined gives "i".
        Iterator it = dataProcessing.getIteratorVars().entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();

            if (text.contains("[" + pair.getKey() + "]")) {
                variable = pair.getKey().toString();
            }
        }

        LOGGER.debug("End getIteratorVariable.");
        return variable;
    }

    /**
     * This function returns the iterator variable if it is not replacable. For instance, if we are using issues then
     * we do not have iterator vars to change the index from the variable. So, we can get the variable from the
     * expression.
     *
     * @param text the original expression with the iterator variable.
     * @return the variable.
     */
    public String getIteratorVariableFromOriginalExpression(String text) {
        String variable = text;

        LOGGER.debug("Start getIteratorVariableFromOriginalExpression.");

        // Uses the last '[' and the last ']' and requires a '.' right after the ']'; otherwise the
        // text is returned unchanged. Example: "JQLIssues[i].Summary" gives "i", while "list[i]"
        // stays "list[i]".
        int startIndex = variable.lastIndexOf("[");

        if (startIndex > -1) {
            int endIndex = variable.lastIndexOf("]");

            if (endIndex > startIndex && endIndex + 1 < variable.length() &&
                    ".".equals(variable.substring(endIndex + 1, endIndex + 2))) {
                variable = variable.substring(startIndex + 1, endIndex);
            }
        }

        LOGGER.debug("End getIteratorVariableFromOriginalExpression.");
        return variable;
    }

    /**
     * This function verify on the map the key indicated.
     *
     * @param key the key name.
     * @return the value found on the map.
     */
    public Object getFieldValueByKey(String key) {
        LOGGER.debug("Start getFieldValueByKey.");
        Object result = null;

        // Lookup order is fields, then local variables, then iterator variables. Because
        // containsKey is used, a key mapped to null in fields hides the same key in the later
        // maps, and the result is "".
        if (dataProcessing.getFields().containsKey(key)) {
            LOGGER.debug("End getFieldValueByKey - get value from map fields.");
            result = dataProcessing.getFields().get(key);
        } else if (dataProcessing.getLocalVars().containsKey(key)) {
            LOGGER.debug("End getFieldValueByKey - get key from local fields.");
            result = dataProcessing.getLocalVars().get(key);
        } else if (dataProcessing.getIteratorVars().containsKey(key)) {
            result = dataProcessing.getIteratorVars().get(key);
        }

        // get field - maybe it doesn't exist
        LOGGER.debug("End getFieldValueByKey - the key does not exists.");

        // Missing keys and null values both come back as "", never null.
        return (result != null ? result : "");
    }

    public boolean existFieldByKey(String key) {
        // Checks the fields map only; local and iterator variables are not considered.
        return dataProcessing.getFields().containsKey(key);
    }

    /**
     * Get value from the mapping model.
     *
     * @param mapping the mapping model.
     * @return the mapping value found.
     */
    public Object getFieldValueByMapping(String mapping) {
        LOGGER.debug("Start/End getFieldValueByMapping.");
        return getFieldValueByKey(MappingHelper.getFieldName(mapping));
    }


    /**
     * This function get the model and check the iterator variable `n | i | j` to replace the variable.
     *
     * @param mapping the mapping model to be found.
     * @return the value from the map.
     */
    public Object replaceAndGetValueByMapping(String mapping) {
        LOGGER.debug("Start replaceAndGetValueByMapping.");
        // Must run before replaceIterator below, because getIteratorVariable looks for "[key]" in
        // the text, and that text is gone once the key is replaced by its value. When no key
        // occurs, the variable is the whole mapping text.
        String variable = getIteratorVariable(mapping);

        // When the clause-issues map holds an entry for this variable, the map kept in
        // dataProcessing is replaced by that nested map. Later calls on the same model then see
        // only the nested level.
        if (null != dataProcessing.getClauseIssues().get(variable)) {
            dataProcessing.setClauseIssues((Map) dataProcessing.getClauseIssues().get(variable));
        }

        String newMapping = replaceIterator(mapping);

        LOGGER.debug("End replaceAndGetValueByMapping.");
        return getFieldValueByMapping(newMapping);
    }

    /**
     * Get value from JQLIssues[i].Field, it obtains the current issue data and checks the keys.
     *
     * @param iterationVar the iterator variable to get the issue data.
     * @param mapping      the mapping value to be get on the map.
     * @return the value found, or an empty string.
     */
    public Object getJQLIssueValue(String iterationVar, String mapping) {
        LOGGER.debug("Start getJQLIssueValue.");
        // The iterator variable must hold an Integer, or the cast throws ClassCastException. An
        // absent variable or null data gives "".
        Integer iterationVarValue = (Integer) dataProcessing.getIteratorVars().get(iterationVar);

        if (iterationVarValue != null && dataProcessing.getData() != null) {
            // Takes the first value of getData() in the map's iteration order, which must be a
            // List of per-issue maps, and indexes it by the iterator value. An index at or past
            // the list size, or an empty data map, throws instead of returning "".
            Map<String, Object> issueData = (Map<String, Object>) ((List) dataProcessing.getData().values().toArray()[0])
                    .toArray()[iterationVarValue];
            String key = replaceIterator(mapping);

            if (issueData.containsKey(key)) {
                LOGGER.debug("End getJQLIssueValue.");
                return issueData.get(key);
            }
        }

        LOGGER.debug("End getJQLIssueValue.");
        return "";
    }

    /**
     * This function returns the current index of the iterator variable used in the text.
     *
     * @param text the expression with the iterator variable.
     * @param iter the iterator variable.
     * @return the index value, or null if not found.
     */
    public String getIndexByVariable(String text, String iter) {
        String index = null;

        LOGGER.debug("Start replaceIterator.");
        Iterator it = dataProcessing.getIteratorVars().entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();

            // A match needs the key to equal iter and to appear as "[iter]" in the text. Any text
            // containing ".Images" always gives null. Example: text "JQLIssues[i].Key" with iter
            // "i" and i mapped to 3 gives "3".
            if (text.contains("[" + pair.getKey() + "]") && pair.getKey().equals(iter) && !text.contains(".Images")) {
                index = String.valueOf(pair.getValue());
            }
        }

        LOGGER.debug("End replaceIterator.");
        return index;
    }

    /**
     * This function returns the next mapping found. It looks for the first mapping character ($, %, !, @, or # when
     * operations are included) followed by '{', and copies the text until the braces are balanced.
     *
     * @param text             the value to be found the mapping.
     * @param includeOperation the flag to indicated if it must or not consider the #{ } as mappings.
     * @return the mapping value.
     */
    public String getNextMapping(String text, boolean includeOperation) {
        LOGGER.debug("Start getNextMapping.");

        if (text != null) {
            // Copying starts at the first mapping character directly followed by '{' and stops
            // when the brace count returns to zero, so nested braces stay inside one result.
            // Example: with includeOperation false, "x #{if (%{a})} y" starts at '%' and returns
            // "%{a}"; with it true the result is "#{if (%{a})}". If the braces never balance, the
            // partial copy is dropped and null is returned.
            StringBuilder result = new StringBuilder();
            int count = 0;
            boolean copy = false;
            List<String> operations = Arrays.asList("#");
            List<String> mappings = Arrays.asList("$", "%", "!", "@");

            // Iterates over the character of the text expression.
            for (int i = 0; i < text.length(); i++) {
                // Check if the character is a mapping or an operation character and the next character is '{'.
                boolean mapCondition = mappings.contains(String.valueOf(text.charAt(i))) &&
                        i + 1 < text.length() && text.charAt(i + 1) == '{';
                boolean opCondition = operations.contains(String.valueOf(text.charAt(i))) &&
                        i + 1 < text.length() && text.charAt(i + 1) == '{' && includeOperation;

                // Updates the flag to copy the expression with the braces count mapped.
                if (mapCondition || opCondition) {
                    // Once set, copy is never reset, so a later '$' or '%' inside the captured
                    // text does not restart the capture.
                    copy = true;
                }

                // Check if the whole mapping has been captured.
                if (copy) {
                    switch (text.charAt(i)) {
                        case '{':
                            result.append(text.charAt(i));
                            count++;
                            break;

                        case '}':
                            result.append(text.charAt(i));
                            count--;
                            if (count == 0) {
                                LOGGER.debug("End getNextMapping [" + result + "].");
                                return result.toString();
                            }
                            break;

                        // The triggering character lands here, so the result keeps its leading
                        // '$', '%', '!', '@' or '#'.
                        default:
                            result.append(text.charAt(i));
                            break;
                    }
                }
            }
        }

        LOGGER.debug("End getNextMapping [null].");
        return null;
    }

    /**
     * Get the component container from the {@link DataProcessingModel}.
     *
     * @return the {@link ComponentContainer}.
     */
    public ComponentContainer getComponentContainer() {
        return dataProcessing.getComponentContainer();
    }
}
