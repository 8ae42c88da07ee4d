/*
 * Formats a date-like mapping value with the pattern given as the function's parameter. The raw
 * value comes from FunctionMappingProcessor.resolve and is tried against a chain of parsers in
 * fixed order: ISO zoned date-time, dd-MM-yyyy HH:mm:ss, dd-MM-yyyy, ISO local date, and finally
 * newline- or comma-separated lists of ISO zoned date-times. Values without their own zone are
 * placed in the issue's userTimeZone, or the system default zone when that key is absent. A
 * failure that escapes the chain is logged and the raw value is returned instead.
 */
package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;

import org.apache.log4j.Logger;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeParseException;

/**
 * Processor that formats a date value. This method will parse the variable value according to the ISO
 * dateTimeFormatter and then will apply the formatter transformation passed as parameter.
 * 
 * @see FunctionMappingProcessor
 *
 */
public class DateFormatMappingProcessor extends FunctionMappingProcessor implements MappingProcessor {

    protected static final Logger LOGGER = Logger.getLogger(DateFormatMappingProcessor.class);

    /**
     * @param placeHolder
     * @param mappingManager
     * @param componentContainer
     * @param functionField
     */
    public DateFormatMappingProcessor(String placeHolder, MappingManager mappingManager,
            ComponentContainer componentContainer, FunctionField functionField) {
        super(placeHolder, mappingManager, componentContainer, functionField);
    }

    /**
     * @see MappingProcessor#resolve()
     */
    @Override
    public Object resolve() {
        String renderResult = "";
        String format = getFunctionField().getParameters();
        String value = (String) super.resolve();
        // An absent userTimeZone entry becomes an empty string, which the fallbacks below read as
        // a request for the system default zone.
        String userTimeZoneId = (getMappingManager().getIssueMap().get("userTimeZone") == null) ? "" : getMappingManager()
                .getIssueMap().get("userTimeZone").toString();

        DateTimeFormatter isoDTF = DateTimeFormatter.ISO_ZONED_DATE_TIME;
        // These two patterns define the non-ISO text forms the fallbacks accept.
        DateTimeFormatter xporterDateDTF = DateTimeFormatter.ofPattern("dd-MM-yyyy");
        DateTimeFormatter xporterDateTimeDTF = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");

        // Null or blank values return an empty string before the format parameter is touched.
        if (value == null || ("").equals(value.trim())) {
            LOGGER.info("There was no date value to be processed.");
            return renderResult;
        } else {
            try {
                // Cleaning all the possible symbols of the given value
                // because Date Format does not recognize this symbols
                format = format.replaceAll("”", "");
                format = format.replaceAll("“", "");
                format = format.replaceAll("\"", "");

                // An invalid pattern throws here, before any parsing, and lands in the outer
                // catch, which returns the raw value.
                DateTimeFormatter parameterDTF = DateTimeFormatter.ofPattern(format);

                try {
                    // First attempt: a full ISO zoned date-time keeps its own zone, so the user
                    // time zone is not applied.
                    ZonedDateTime zdt = ZonedDateTime.parse(value, isoDTF);
                    renderResult = zdt.format(parameterDTF);
                } catch (DateTimeParseException dtpe) {

                    try {
                        // Each fallback runs only when the previous parse throws; here LocalDate
                        // and LocalTime each take their part of the same dd-MM-yyyy HH:mm:ss text.
                        LocalDate localDate = LocalDate.parse(value, xporterDateTimeDTF);
                        LocalTime localTime = LocalTime.parse(value, xporterDateTimeDTF);
                        // An unknown zone id also throws here, sending control to the next
                        // fallback rather than to the outer catch.
                        ZoneId userZoneID = ZoneId.of(userTimeZoneId.isEmpty() ? ZoneId.systemDefault().toString()
                                : userTimeZoneId);

                        ZonedDateTime zoneDateTime = ZonedDateTime.of(localDate.atTime(localTime), userZoneID);
                        renderResult = zoneDateTime.format(parameterDTF);
                    } catch (Exception e) {
                        try {
                            LocalDate localDate = LocalDate.parse(value, xporterDateDTF);
                            ZoneId userZoneID = ZoneId.of(userTimeZoneId.isEmpty() ? ZoneId.systemDefault().toString()
                                    : userTimeZoneId);

                            // Date-only text is placed at midnight in the chosen zone so
                            // zone-aware patterns still have a zone to print.
                            ZonedDateTime zoneDateTime = ZonedDateTime.of(localDate.atStartOfDay(), userZoneID);
                            renderResult = zoneDateTime.format(parameterDTF);
                        } catch (Exception e2) {
                            try {
                                // Without a formatter, LocalDate.parse accepts ISO dates of the
                                // form yyyy-MM-dd.
                                LocalDate localDate = LocalDate.parse(value);
                                ZoneId userZoneID = ZoneId.of(userTimeZoneId.isEmpty() ? ZoneId.systemDefault()
                                        .toString()
                                        : userTimeZoneId);

                                ZonedDateTime zoneDateTime = ZonedDateTime.of(localDate.atStartOfDay(), userZoneID);
                                renderResult = zoneDateTime.format(parameterDTF);
                            } catch (Exception e3) {
                                // Last resort for several ISO zoned date-times in one value; a
                                // parse failure in either loop reaches the outer catch, discarding
                                // partial output, and text with neither newline nor comma leaves
                                // the result empty.
                                if (value.contains("\n")) {
                                    String[] splitStringDate = value.split("\n");
                                    for (String strDate : splitStringDate) {
                                        ZonedDateTime zdt = ZonedDateTime.parse(strDate, isoDTF);
                                        // Every formatted line, the last included, is followed by
                                        // a newline.
                                        renderResult += zdt.format(parameterDTF).concat("\n");
                                    }
                                } else if (value.contains(",")) {
                                    // Pieces are parsed exactly as split, without trimming, and
                                    // rejoined with a comma and a space.
                                    String[] splitStringDate = value.split(",");
                                    for (int i = 0; i < splitStringDate.length; i++) {
                                        ZonedDateTime zdt = ZonedDateTime.parse(splitStringDate[i], isoDTF);
                                        if (i != 0) {
                                            renderResult += ", ".concat(zdt.format(parameterDTF));
                                        } else {
                                            renderResult = zdt.format(parameterDTF);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Error formating date field: " + format + " with the value: " + value, e);
                // Falls back to the unformatted value so the placeholder still renders text.
                renderResult = value;
            }
        }
        return renderResult;
    }

}
