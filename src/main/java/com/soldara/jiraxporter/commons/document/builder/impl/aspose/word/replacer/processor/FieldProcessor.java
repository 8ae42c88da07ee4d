/*
 * Resolves template field placeholders to values and writes them into an Aspose Words document.
 * process takes a field statement and gets its value from processField. It then either replaces
 * the placeholder text in the statement's node or, for image fields in same-line mode, appends the
 * value at the end of the document. processField chooses a path by function type: plain and JQL
 * issue fields are looked up through the PatternProcessor, JQL counts go to the JQL resolver, and
 * every other function resolves the field first and formats it in processFieldHelper.
 * getExpressionValue repeats this for every simple placeholder inside a larger text.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.evaluator.ReplaceFirstOccouranceEvaluator;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.DateHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.NumberHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.FieldModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.FunctionType;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class FieldProcessor implements IStatementProcessor {
    private static final Logger LOGGER = Logger.getLogger(FieldProcessor.class);
    /**
     * Shared export state: field values, the development-environment flag, the same-line counter
     * and the component container that holds the resolvers and managers used below.
     */
    private DataProcessingModel dataProcessing;
    private PatternProcessor patternProcessor;

    public FieldProcessor(DataProcessingModel dataProcessing) {
        this.dataProcessing = dataProcessing;
        // Builds its own PatternProcessor over the same DataProcessingModel, so lookups read the
        // same field map as the caller.
        this.patternProcessor = new PatternProcessor(dataProcessing);
    }

    @Override
    public void process(ProcessingNodeModel pnm, ExportProgressInfo epi) {
        LOGGER.debug("Start field processing.");


        FieldModel fieldModel = (FieldModel) pnm.getStatementData();
        // The value is computed outside the try block, so an exception from processField, such as
        // non-numeric input to NumberFormat, reaches the caller instead of being logged here.
        Object result = processField(fieldModel);
        try {
            // In same-line mode (getSameLine above zero), an Images field is written at the
            // document end rather than in place, matching where insertImageWithValidations puts
            // same-line images.
            if (fieldModel.getExpression().contains("${Images") && dataProcessing.getSameLine() > 0) {
                DocumentBuilder builder = new DocumentBuilder((Document) pnm.getNode().getDocument());
                builder.moveToDocumentEnd();
                builder.write(result.toString());
            } else {
                // The original expression is compiled as a regular expression and matched within
                // the node's range, and the evaluator receives the value as text. Any failure,
                // including an expression that is not a valid pattern, is logged and leaves the
                // node unchanged.
                pnm.getNode().getRange().replace(Pattern.compile(fieldModel.getOriginalExpression()), new ReplaceFirstOccouranceEvaluator(result.toString()), true);
            }
        } catch (Exception ex) {
            LOGGER.error("Error replacing field value: " + ex.getMessage());
        }
        LOGGER.debug("End field processing.");

    }


    public Object processField(FieldModel fieldModel) {
        LOGGER.debug("Start processField.");

        String expression = fieldModel.getExpression();
        // None and JqlIssueField use the plain lookup at the bottom; every other type is a
        // function applied to a field.
        if (fieldModel.getFunctionType() != FunctionType.None && fieldModel.getFunctionType() != FunctionType.JqlIssueField) {
            if (fieldModel.getFunctionType() != FunctionType.JqlCount) {
                // For a function, the lookup key is the field name rather than the whole
                // expression, and the value found becomes the function's input.
                String functionValue = patternProcessor.replaceAndGetValueByMapping(fieldModel.getFieldName()).toString();
                if (functionValue == null || functionValue.equals("")) {
                    LOGGER.debug("End processField.");
                    return "";
                } else {
                    return  processFieldHelper(fieldModel, functionValue);
                }
            } else {   //Process JQL Count Function
                LOGGER.debug("Processing field 'JqlCount'.");
                // In the development environment the JQL resolver is not called and this fixed
                // text is returned.
                if (dataProcessing.isDevelopmentEnvironment()) {
                    return "JQLCOUNT";
                }
                // The full expression is passed to the resolver's count.
                return dataProcessing.getComponentContainer().getJqlResolver().count(fieldModel.getExpression());
            }
        } else {   //Process issue field
            LOGGER.debug("Processing field 'None' or 'JqlIssueField'.");
            return patternProcessor.replaceAndGetValueByMapping(expression);
        }
    }

    /**
     * Applies the function named by the field's type to a value that has already been resolved and
     * is not empty.
     */
    private Object processFieldHelper(FieldModel fieldModel, String functionValue) {
        switch (fieldModel.getFunctionType()) {
            case DateFormat:
                LOGGER.debug("Processing field 'DateFormat'.");
                try {
                    // The time zone is read from the userTimeZone field. A value that cannot be
                    // parsed is logged, and the break leads to the empty string at the end.
                    return  DateHelper.parseDate(functionValue, fieldModel.getFormat(),patternProcessor.getFieldValueByKey("userTimeZone").toString());
                } catch (ParseException e) {
                    LOGGER.error(e.getMessage());
                }
                break;
            case NumberFormat:
                // Without a locale, the value goes to NumberHelper.formatNumber; with one, such as
                // pt_BR, parseLocale builds the Locale first. Both branches use
                // Double.parseDouble, so a non-numeric value throws NumberFormatException out of
                // this method.
                if (fieldModel.getLocale() == null) {
                    LOGGER.debug("Processing field 'NumberFormat'.");
                    return  NumberHelper.formatNumber(fieldModel.getFormat(), Double.parseDouble(functionValue));
                } else {
                    Locale loc = parseLocale(fieldModel.getLocale());
                    LOGGER.debug("Processing field 'Localized NumberFormat'.");
                    return  NumberHelper.localizedFormat(loc, fieldModel.getFormat(), Double.parseDouble(functionValue));
                }
            case FullName:
                LOGGER.debug("Processing field 'FullName'.");
                // In the development environment the user manager is not called and fixed text is
                // returned.
                if (dataProcessing.isDevelopmentEnvironment()) {
                    return  "FULLNAME";
                }
                return  dataProcessing.getComponentContainer().getUserManager().retrieveFullNameByUsername(functionValue);
            case EmailAddress:
                LOGGER.debug("Processing field 'EmailAddress'.");
                if (dataProcessing.isDevelopmentEnvironment()) {
                    return  "EMAILADDRESS";
                }
                return  dataProcessing.getComponentContainer().getUserManager().retrieveEmailByUsername(functionValue);
            case Escape:
                LOGGER.debug("Processing field 'Escape'.");
                // Applies JavaScript escaping, which prefixes quotes and backslashes with a
                // backslash, so it's becomes it\'s.
                return  StringEscapeUtils.escapeJavaScript(functionValue);
            case DurationFormat:
                LOGGER.debug("Processing field 'DurationFormat'.");
                // Any of the letters w, d, h or m marks duration text such as 1d 4h, which is
                // converted to a long. Otherwise the value is read as a US-format number, so 3,600
                // becomes 3600, and converted to duration text. A value that fails to parse leaves
                // number at 0.
                if (functionValue.contains("w") || functionValue.contains("d") || functionValue.contains("h") || functionValue.contains("m")) {
                    return  dataProcessing.getComponentContainer().getDurationManager().convertToLong(functionValue);
                } else {
                    NumberFormat nf = NumberFormat.getInstance(Locale.US);
                    Number number = 0;
                    try {
                        number = nf.parse(functionValue);
                    } catch (ParseException e) {
                        LOGGER.error("An error occured while Xporter is trying to convert durationformat to a number",e);
                    }
                    return  dataProcessing.getComponentContainer().getDurationManager().convertToString(number.longValue());
                }
            default:
                LOGGER.debug("Processing field 'Default'.");
                return  "";
        }
        // Reached only after a DateFormat parse failure.
        return  "";
    }

    /**
     * Returns the cell content with all single fields replaced by theirs values.
     *
     * @param expression Expression to get its values
     * @return Cell content with all single fields replaced by theirs values
     */
    public String getExpressionValue(String expression) {
        String expressionClone = expression;
        LOGGER.debug("Start getExpressionValue.");

        // The pattern matches ${name}, optionally prefixed with fullname:, emailaddress: or
        // escape:, where the name contains no $, braces or pipe. For example, ${fullname:Assignee}
        // matches and ${a|b} does not.
        String mapping = patternProcessor.nextMapping(expressionClone, "\\$\\{((fullname|emailaddress|escape):)?([^\\$\\{\\}\\|]*)}");
        FieldModel fieldModel;
        while (mapping != null) {
            fieldModel = (FieldModel) patternProcessor.extractFieldData(mapping);
            if (fieldModel != null) {
                Object newExp = processField(fieldModel);
                // String.replace swaps every occurrence of the matched text, so a placeholder
                // repeated in the cell is resolved only once.
                expressionClone = expressionClone.replace(mapping, newExp.toString());
            }
            // The search restarts on the updated text, and the loop ends when nextMapping returns
            // null.
            mapping = patternProcessor.nextMapping(expressionClone, "\\$\\{((fullname|emailaddress|escape):)?([^\\$\\{\\}\\|]*)}");
        }
        LOGGER.debug("End getExpressionValue.");

        return expressionClone;
    }

    /**
     * Splits on underscores into language, country and variant: en gives one part, pt_BR two,
     * en_US_POSIX three. Four or more parts throw IllegalArgumentException.
     */
    private Locale parseLocale(String locale) {
        String[] parts = locale.split("_");
        switch (parts.length) {
            case 1:
                return new Locale(parts[0]);
            case 2:
                return new Locale(parts[0], parts[1]);
            case 3:
                return new Locale(parts[0], parts[1], parts[2]);
            default:
                throw new IllegalArgumentException("Invalid locale: " + locale);
        }
    }
}
