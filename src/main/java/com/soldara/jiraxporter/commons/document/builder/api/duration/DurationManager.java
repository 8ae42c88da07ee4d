package com.soldara.jiraxporter.commons.document.builder.api.duration;

/**
 * Converts between Jira duration text (for example "1w 2d 3h") and milliseconds.
 */
public interface DurationManager {

    /**
     * @param duration duration text, optionally starting with "-"
     * @return the duration in milliseconds as text, or "" when the text is not a duration
     */
    public String convertToLong(String duration);

    /**
     * @param duration duration in milliseconds
     * @return the duration as Jira duration text
     */
    public String convertToString(long duration);
}
