package com.soldara.jiraxporter.commons.document.builder.api.properties;

/**
 * This class contains all property keys allowed as the limitation points when
 * generating the final document
 *
 */
public interface DocumentPropertiesConstants {

    /**
     * Keys for the date-time and date pattern properties, used as literal strings.
     */
    public final static String CONST_DATETIME_PATTERN_PROPERTY_KEY = "xporter.fieldmapper.datatime.pattern";
    public final static String CONST_DATE_PATTERN_PROPERTY_KEY = "xporter.fieldmapper.data.pattern";

}
