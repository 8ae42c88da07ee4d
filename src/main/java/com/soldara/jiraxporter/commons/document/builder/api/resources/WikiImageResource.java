package com.soldara.jiraxporter.commons.document.builder.api.resources;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the attributes into wiki format such as:
 * <p>
 * !RPP_report_potential_and_current_final.png|width=676!
 *
 */
public class WikiImageResource {

    /**
     * Attribute that marks the image as a thumbnail in wiki format
     */
    private static final String THUMBNAIL = "thumbnail";

    // E.G., !Test_Base_-_browser_JIRA.png|width=421,height=201,thumbnail,border=1!

    /**
     * This is the resource image name identifier
     */
    private String resource;

    /**
     * Maps all attributes defined by user to pictures into wiki format
     */
    private Map<String, String> attributes;

    /**
     * This flag says whether the image is marked as thumbnail
     */
    private boolean thumbnail;

    /**
     * This constructor passes all parameters already split
     *
     * @param resource its definition
     * @param attributes all additional tags such as width, height into wiki format
     */
    public WikiImageResource(String resource, Map<String, String> attributes) {
        this.resource = resource;
        this.attributes = attributes;
        this.thumbnail = false;
    }

    /**
     * Getting image resource identification
     *
     * @return image resource identification
     */
    public String getResource() {
        return resource;
    }

    /**
     * Getting all attributes into image resource HTML tag
     *
     * @return all attributes into image resource HTML tag
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Process the wiki image definition as:
     * <p>
     * !RPP_report_potential_and_current_final.png|width=952,border=5,height=382,thumbnail!
     *
     * @param wikiImageDef wiki image definition
     * @return the object with this definition
     */
    public static WikiImageResource build(String wikiImageDef) {
        if (wikiImageDef == null)
            return null;
        String wikiImageDefCopy = wikiImageDef;
        // Drops the first and last character, the wiki markers: "!a.png|width=5!" becomes
        // "a.png|width=5". Input shorter than two characters throws
        // StringIndexOutOfBoundsException.
        String defValue = wikiImageDefCopy.substring(1, wikiImageDefCopy.length() - 1);
        if (defValue.contains("|")) {
            // Only the name and the first attribute group are read. Any text after a second "|" is
            // ignored.
            String[] defparts = defValue.split("\\|");
            WikiImageResource result = new WikiImageResource(defparts[0], getAttributes(defparts[1]));
            // To search about thumbnail
            if (defparts[1] != null && defparts[1].contains(THUMBNAIL)) {
                result.setThumbnail(true);
            }
            return result;
        }
        // With no "|", the whole inner text is the name, there are no attributes and thumbnail
        // stays false.
        return new WikiImageResource(defValue, new HashMap<>(0));
    }

    /**
     * Splitting tags about additional configuration into images that is in there
     * <code>&lt;img&gt;</code> tag.
     *
     * @param defPart wiki image definition
     * @return map containing previous value
     */
    private static Map<String, String> getAttributes(String defPart) {
        if (defPart == null)
            return new HashMap<>(0);
        // "width=421,height=201,thumbnail,border=1" gives {width=421, height=201, border=1}. The
        // thumbnail entry is left out of the map and reported only through the flag.
        String[] attributeList = defPart.split(",");
        Map<String, String> resultMap = new HashMap<>(attributeList.length);
        for (String currPair : attributeList) {
            if (currPair == null || currPair.contains(THUMBNAIL)) {
                continue;
            }
            // Only the whole pair is trimmed, so " width=5" yields key "width".
            String[] attributeParts = currPair.trim().split("=");
            // A pair without "=" throws ArrayIndexOutOfBoundsException. Text after a second "=" is
            // dropped, and a repeated key keeps its last value.
            resultMap.put(attributeParts[0], attributeParts[1]);
        }
        return resultMap;
    }

    /**
     * Informs whether this image is thumbnail in wiki format
     *
     * @return {@code true} when it's thumbnail and {@code false} otherwise
     */
    public boolean isThumbnail() {
        return thumbnail;
    }

    /**
     * You have to set whether this image is thumbnail in wiki format
     *
     * @param thumbnail {@code true} when it's thumbnail and {@code false} otherwise
     */
    public void setThumbnail(boolean thumbnail) {
        this.thumbnail = thumbnail;
    }

}
