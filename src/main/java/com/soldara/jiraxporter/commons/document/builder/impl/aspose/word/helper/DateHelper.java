/*
 * Reformats a date string into a caller-supplied pattern by trying several input shapes in turn:
 * ISO zoned date-time, then "dd-MM-yyyy HH:mm:ss", then "dd-MM-yyyy", then ISO local date. The
 * last three are placed in the user's zone, or in the system default zone when the zone id is
 * empty. If none of them parse, the value is split on newlines or commas and each part is
 * formatted as an ISO zoned date-time. Quote characters are removed from the pattern first, and
 * any failure is logged and returns the input unchanged.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper;

import java.text.ParseException;

import org.apache.log4j.Logger;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeParseException;

public final class DateHelper {
    private static final Logger LOGGER = Logger.getLogger(DateHelper.class);

    private DateHelper() {
    }

    public static String parseDate(String stringDate, String format, String userTimeZoneId) throws ParseException {
        String parseResult  = "";
        String copyFormat   = format;
        DateTimeFormatter isoDTF = DateTimeFormatter.ISO_ZONED_DATE_TIME;
        // Fixed fallback input shapes with the day first; they are tried only after ISO zoned
        // parsing fails.
        DateTimeFormatter xporterDateDTF = DateTimeFormatter.ofPattern("dd-MM-yyyy");
        DateTimeFormatter xporterDateTimeDTF = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");

        try {
            //strip straight and typographic double quotes from the format
            copyFormat = copyFormat.replaceAll("”", "");
            copyFormat = copyFormat.replaceAll("“", "");
            copyFormat = copyFormat.replaceAll("\"", "");

            // An invalid pattern throws here, and the outer catch then returns the input
            // unchanged.
            DateTimeFormatter parameterDTF = DateTimeFormatter.ofPattern(copyFormat);
            try {
                // An ISO zoned value keeps its own offset and zone; only the later shapes use
                // userTimeZoneId.
                ZonedDateTime zdt = ZonedDateTime.parse(stringDate, isoDTF);

                parseResult = zdt.format(parameterDTF);
            }
            catch (DateTimeParseException dtpe) {
                try {
                    LocalDate localDate = LocalDate.parse(stringDate, xporterDateTimeDTF);
                    // The time is read with the same combined formatter, so a value without a time
                    // fails here and falls through to the date-only shape.
                    LocalTime localTime = LocalTime.parse(stringDate, xporterDateTimeDTF);
                    // An empty zone id falls back to the JVM's system default zone.
                    ZoneId userZoneID = ZoneId.of(userTimeZoneId.isEmpty() ? ZoneId.systemDefault().toString() : userTimeZoneId);
                    ZonedDateTime zoneDateTime = ZonedDateTime.of(localDate.atTime(localTime), userZoneID);
                    parseResult = zoneDateTime.format(parameterDTF);
                } catch (Exception e) {
                    try {
                        LocalDate localDate = LocalDate.parse(stringDate, xporterDateDTF);
                        ZoneId userZoneID = ZoneId.of(userTimeZoneId.isEmpty() ? ZoneId.systemDefault().toString() : userTimeZoneId);
                        // Date-only values are placed at midnight in the chosen zone.
                        ZonedDateTime zoneDateTime = ZonedDateTime.of(localDate.atStartOfDay(), userZoneID);
                        parseResult = zoneDateTime.format(parameterDTF);

                    } catch (Exception e2) {
                        try {
                            // Without a formatter, LocalDate.parse expects the ISO yyyy-MM-dd
                            // form.
                            LocalDate localDate = LocalDate.parse(stringDate);
                            ZoneId userZoneID = ZoneId.of(userTimeZoneId.isEmpty() ? ZoneId.systemDefault().toString() : userTimeZoneId);
                            ZonedDateTime zoneDateTime = ZonedDateTime.of(localDate.atStartOfDay(), userZoneID);
                            parseResult = zoneDateTime.format(parameterDTF);
                        } catch (Exception e3) {
                            //otherwise treat the value as a list of ISO dates
                            if(stringDate.contains(PatternHelper.LINEBREAK_N)) {
                                // Each entry, including the last one, is followed by a newline in
                                // the output.
                                String[] splitStringDate = stringDate.split(PatternHelper.LINEBREAK_N);
                                for (String strDate : splitStringDate) {
                                    // One part that is not ISO zoned throws to the outer catch, so
                                    // the whole raw input is returned rather than a partial list.
                                    ZonedDateTime zdt = ZonedDateTime.parse(strDate, isoDTF);
                                    parseResult = parseResult + zdt.format(parameterDTF).concat(PatternHelper.LINEBREAK_N);
                                }
                            } else if(stringDate.contains(",")) {
                                // Parts are not trimmed, so a space after a comma makes ISO
                                // parsing of the next part fail. An input that matches no shape
                                // and contains neither separator returns the empty string.
                                String[] splitStringDate = stringDate.split(",");
                                for(int i = 0; i < splitStringDate.length; i++) {
                                    //first entry has no leading separator
                                    ZonedDateTime zdt = ZonedDateTime.parse(splitStringDate[i], isoDTF);
                                    if(i != 0) {
                                        // Example: two parts formatted as A and B give "A, B".
                                        parseResult = parseResult + ", ".concat(zdt.format(parameterDTF));
                                    } else {
                                        parseResult = zdt.format(parameterDTF);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e){
            LOGGER.error("Error formating date field: " + format + " with the value: " + stringDate, e);
            // On any failure the raw value is shown instead of a formatted one.
            parseResult = stringDate;
        }

        return parseResult;
    }
}
