package com.soldara.jiraxporter.commons.document.builder.api.resource.manager;

import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Element;

/**
 * This interface define all method used in all classes that needs to access resource existing into
 * Jira
 *
 */
public interface ResourceManager {

    /**
     * Gets the base URL.
     *
     * @return Base URL
     */
    public String getBaseURL();

    /**
     * Creates a full URL path from a relative URL and Base URL.
     * <p>
     * For example getFullURL("withouth_drive_information.ext") would generate a full URL related to
     * the Base URL.
     *
     * @param aPath Relative URL.
     * @return Full URL.
     */
    public String getFullURL(String aPath);

    /**
     * Retrieves the source of the image and changes the relative URL to an absolute URL
     *
     * @param imgDef JSOUP image element to be normalized
     */
    public void normalizeImageUrl(Element imgDef);

    /**
     * Render a wiki text into a HTML pattern
     *
     * @param wikiField text into wiki format
     * @return text into HTML format
     */
    public String renderWikiFieldToHTML(String wikiField);

    /**
     * Normalizes an HTML string to eliminate all relative links.
     *
     * @param baseURL
     * @param sourceHTML
     * @return Normalized HTML from a given HTML string
     */
    public String normalizeLinks(String baseURL, String sourceHTML, List<String> wiki_style,
            List<String> media_list,
            Map<String, Object> params);

    /**
     * Returns the raw bytes of the resource at the given path. The contract fixes neither the path
     * form nor the result for a missing resource, so callers should not assume null or an empty
     * array.
     */
    public byte[] loadResource(String path);
}
