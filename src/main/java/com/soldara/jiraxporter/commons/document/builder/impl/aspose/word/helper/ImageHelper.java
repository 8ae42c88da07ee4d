/*
 * Scales one image side so that the other follows the same aspect ratio, truncating the result to
 * a whole number.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper;

public class ImageHelper {

    /**
     * Example: a 200x100 default with width 50 gives a ratio of 0.25 and a height of 25.0. A null
     * width throws.
     */
    public static double getHeightByWidth(double defaultWidth, double defaultHeight, Integer width) {
        double ratio = Double.parseDouble(width.toString()) / defaultWidth;
        return (int) (defaultHeight * ratio);
    }

    public static Integer getWidthByHeight(double defaultWidth, double defaultHeight, Integer height) {
        double ratio = Double.parseDouble(height.toString()) / defaultHeight;
        return (int) (defaultWidth * ratio);
    }
}
