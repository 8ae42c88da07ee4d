/*
 * Static helpers for a Jira export plugin. They locate stored templates and cache the placeholder
 * mappings found in them, pull out and substitute ${...} placeholders in text, map file extensions
 * to format names and content types, and stream a generated file to an HTTP response. A template's
 * mappings are read from JSON stored on its record; when that JSON is absent they are computed by
 * opening the file with Aspose Cells or Aspose Words and then written back. Outgoing HTTP requests
 * get credentials from the generation parameters in a fixed priority order, and paths under Jira's
 * attachment directory are rewritten as attachment URLs. Every member except writeResultToResponse
 * is static, and the only shared state is a logger and a UTC time zone.
 */
package com.soldara.jiraxporter.utils;

import com.aspose.cells.Workbook;
import com.aspose.words.Document;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.fugue.Option;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.wiki.WikiRendererFactory;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.license.LicensedApplications;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.XporterExecutionContext;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils.AsposeExcelUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.AsposeWordConverter;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.DateHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.NumberHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.FieldModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.resources.XporterLoadResourceHandler;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.AsposeWordUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.common.utils.XporterDocumentUtils;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.security.AsymmetricCipherImpl;
import com.soldara.jiraxporter.workflow.CreateDocumentFunction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;

public class XporterUtils
{

    public static final String TRUEEVAL = "true";
    private static final Logger LOGGER = Logger.getLogger(XporterUtils.class);

    /**
     * UTC zone used by getNow. A calendar's zone does not change the epoch milliseconds it
     * reports, so the zone only fixes how the calendar is built.
     */
    private static final TimeZone TIMEZONE = TimeZone.getTimeZone("UTC");

    /**
     * Looks up the template record by its file name and builds the on-disk path from the Jira home
     * directory, the ExporterTemplates folder and the record's file id. The stored file is named
     * by the id, not by the user-facing file name.
     */
    public static String getTemplateURLFile(String template)
    {
        XporterTemplateAOService xporterTemplateAOService = StaticAccessor.getXporterTemplateAOService();
        XporterTemplate xporterTemplate = xporterTemplateAOService.getByFileName(template);
        return ComponentAccessor.getComponentOfType(JiraHome.class).getHomePath()
                + "/ExporterTemplates" + File.separator
                + xporterTemplate.getFileId();
    }

    /**
     * Returns the mappings cached on the template record as a JSON string array; for example,
     * '["key","summary"]' gives a two-element list.
     */
    public static List< String > getTemplateUsedMappings(String template)
    {
        XporterTemplateAOService xporterTemplateAOService = StaticAccessor.getXporterTemplateAOService();
        XporterTemplate xporterTemplate = xporterTemplateAOService.getByFileName(template);
        String usedMappings = xporterTemplate.getUsedMappings();
        // A record with no cached mappings is scanned now and the result is persisted. Later calls
        // therefore skip opening the template file.
        if (null == usedMappings)
        {
            return updateTemplateMappings(xporterTemplateAOService, xporterTemplate);
        }
        // The TypeToken keeps the generic element type, so Gson builds an ArrayList of String
        // rather than a list of untyped objects.
        Type listType = new TypeToken<ArrayList<String>>() {}.getType();
        return new Gson().fromJson(usedMappings, listType);

    }

    /**
     * Opens the template file, collects the mappings it uses and stores them on the record along
     * with its unchanged name, description, file name and file id. The file path is resolved again
     * through getTemplateURLFile, which means the record must still be findable by its file name.
     */
    public static List< String > updateTemplateMappings(XporterTemplateAOService xporterTemplateAOService, XporterTemplate xporterTemplate)
    {
        try
        {
            String originalPath = XporterUtils.getTemplateURLFile(xporterTemplate.getFilename());
            String extension = getTemplateExtension(xporterTemplate.getFilename());
            List<String> usedMappings;
            // Only .xlsx and .xlsm, in any letter case, are read as Excel workbooks. Every other
            // extension, including .rtf and .odt, is loaded as a Word document.
            if (".XLSX".equalsIgnoreCase(extension) || ".XLSM".equalsIgnoreCase(extension))
            {
                usedMappings = AsposeExcelUtils.getUsedMappings(new Workbook(originalPath), false);
            }
            else
            {
                usedMappings = AsposeWordUtils.getUsedMappings(new Document(originalPath), false);
            }
            // Persisting happens only after parsing succeeds. A template that fails to parse keeps
            // its previous stored value, so if that value was null, the next
            // getTemplateUsedMappings call tries the scan again.
            xporterTemplateAOService.update(xporterTemplate.getID(), xporterTemplate.getName(), xporterTemplate.getDescription(), xporterTemplate.getFilename(),
                    xporterTemplate.getFileId(), usedMappings);
            LOGGER.info("Template File: " + xporterTemplate.getFilename() + " was succeccfully processed.");
            return usedMappings;
        }
        catch (Exception e)
        {
            // Any failure, whether reading, parsing or updating, is logged and turns into an empty
            // list instead of propagating to the caller.
            LOGGER.error("Template File: " + xporterTemplate.getFilename() + " was not succeccfully processed.", e);
            return new ArrayList< String >();
        }
    }

    /**
     * Uses the default mode, in which an unnested '|' ends the value.
     */
    public static String getAttributeValue(String attributeName, String text)
    {
        return getAttributeValue(attributeName, text, false);
    }

    /**
     * Extracts the value that follows the first occurrence of attributeName in text. For example,
     * name "a" in "a={b|c}|d" gives "{b|c}": braces raise and lower a depth counter, and only a
     * '|' or '}' seen at depth zero ends the value. Returns "" when the name is missing, and also
     * when the value runs to the end of text without a terminator. For example, "a=x" gives "".
     */
    public static String getAttributeValue(String attributeName, String text, boolean ignoreSeparators)
    {
        int position, i, valueBeginIndex;
        String aux;
        if (text.contains(attributeName))
        {
            // Skips the name plus one more character, which is assumed to be the separator such as
            // '='. For any name other than "filter", that character is never checked.
            valueBeginIndex = text.indexOf(attributeName) + attributeName.length() + 1;
            // "filter" is accepted only when followed directly by '='. With text "filterX=1" the
            // name is found but rejected, so "" is returned.
            if (!"filter".equals(attributeName) || text.charAt(valueBeginIndex - 1) == '=')
            {
                position = 0;
                aux = text.substring(valueBeginIndex);
                // A '}' at depth zero closes the value, for example "a=x}" gives "x". A '|' at
                // depth zero also closes it unless ignoreSeparators is set, in which case only
                // braces can end the value.
                for (i = 0; i < aux.length(); i++)
                {
                    if (aux.charAt(i) == '{')
                    {
                        position++;
                    }
                    else if (aux.charAt(i) == '}')
                    {
                        if (position > 0)
                        {
                            position--;
                        }
                        else
                        {
                            return aux.substring(0, i);
                        }
                    }
                    else if (!ignoreSeparators && aux.charAt(i) == '|' && position <= 0)
                    {
                        return aux.substring(0, i);
                    }
                }
            }
        }
        return "";
    }

    public static String escapeUnicode(String input)
    {
        StringBuilder b = new StringBuilder(input.length());
        Formatter f = new Formatter(b);
        for (char c : input.toCharArray())
        {
            f.format("\\u%04x", (int) c);
        }
        f.close();
        return b.toString();

    }

    /**
     * Removes a leading "${" and a trailing "}" independently of each other. For example,
     * "${summary}" gives "summary", and "summary}" also gives "summary".
     */
    public static String getFieldName(String mapping)
    {
        String fieldKey = mapping;
        if (fieldKey.startsWith("${"))
        {
            fieldKey = fieldKey.substring(2);
        }
        if (fieldKey.endsWith("}"))
        {
            fieldKey = fieldKey.substring(0, fieldKey.length() - 1);
        }
        return fieldKey;
    }

    /**
     * Sends result as the whole response body with its content type, cache headers and exact
     * length. Headers are all added before the body is written, because once the stream is written
     * and flushed the response is committed and later headers would be lost.
     */
    public void writeResultToResponse(HttpServletResponse response, byte[] result, String contentType, String filename, String disposition) throws Exception
    {
        LOGGER.debug("Writing ContentType: " + contentType);
        response.setContentType(contentType);

        LOGGER.debug("Writing filename: " + filename);
        // Any disposition other than exactly "inline", including null, makes the file an
        // attachment. The filename is put into the header without quotes.
        if (!"inline".equals(disposition))
        {
            response.addHeader("Content-Disposition", "attachment; filename=" + filename);
        }

        response.addHeader("Pragma", "public");
        response.addHeader("Cache-Control", "max-age=0");
        LOGGER.debug("Returning length: " + result.length);
        // Content-Length is the byte-array length, so result must hold the complete body before
        // this call.
        response.addHeader("Content-Length", String.valueOf(result.length));

        // write out the result
        response.getOutputStream().write(result);
        // The stream is flushed and then closed here, so callers must not write anything more to
        // this response.
        response.getOutputStream().flush();
        response.getOutputStream().close();
        LOGGER.debug("Response complete");

    }

    /**
     * Produces a random UUID as 32 hex digits with the hyphens removed. ExportProgressInfo in
     * processFieldHelper uses it as a one-off id.
     */
    public static String generateUUID()
    {

        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Returns the text from the last '.' to the end, keeping the dot: "report.DOCX" gives ".DOCX".
     * A name with no dot makes substring(-1) throw StringIndexOutOfBoundsException.
     */
    public static String getTemplateExtension(String templateName)
    {
        int mid = templateName.lastIndexOf('.');
        return templateName.substring(mid, templateName.length());
    }

    /**
     * Finds where a ${...} mapping ends when scanning begins just after its opening brace, which
     * is why depth starts at 1. For example, in "${a{b}}x" with start 2, depth rises to 2 at index
     * 3 and falls to 0 at index 6, so 7 (the index after the closing brace) is returned. Returns
     * -1 if the braces never balance.
     */
    public static int getMappingEnd(String text, int start)
    {
        int index, depth, forEnd;
        depth = 1;
        forEnd = -1;
        for (index = start; forEnd == -1 && index < text.length(); index++)
        {
            if (text.charAt(index) == '{')
            {
                depth++;
            }
            if (text.charAt(index) == '}')
            {
                depth--;
                if (0 == depth)
                {
                    forEnd = index + 1;
                }
            }
        }
        return forEnd;
    }

    /**
     * Current time in epoch milliseconds, read through a calendar set to the shared UTC zone.
     */
    public static long getNow()
    {
        GregorianCalendar now = new GregorianCalendar(TIMEZONE);
        return now.getTimeInMillis();
    }

    /**
     * Converts milliseconds to fractional seconds: 1500 gives 1.5.
     */
    public static double convertMSToSeconds(long timeInMiliseconds)
    {
        return timeInMiliseconds / (double) 1000;
    }

    /**
     * Turns line breaks into the two characters backslash and n. CRLF is replaced first so that it
     * becomes a single escape; a lone CR is left as it is.
     */
    public static final String newLineEscape(String value)
    {
        return value.replaceAll("\\r\\n", "\\\\n").replaceAll("\\n", "\\\\n");
    }

    /**
     * Adds credentials to an outgoing request using the first source that applies. For post
     * functions, it adds Basic auth from the cipher's stored credentials, or nothing if those are
     * empty, and never falls through to cookies. Otherwise it copies the request cookies, or
     * failing that the saved Authorization header. getRequestAuthorization is dereferenced, so it
     * must not be null when there are no cookies.
     */
    public static void retrievePermissions(HttpGet conn, XporterDocGenParameters xporterDocGenParameters)
    {
        if (xporterDocGenParameters.isFromPostFunctions())
        {
            AsymmetricCipherImpl asymCipher = AsymmetricCipherImpl.getInstance();
            if (!asymCipher.getBase64Authentication().isEmpty())
            {
                conn.addHeader("Authorization", "Basic " + asymCipher.getBase64Authentication());
            }
        }
        else if (null != xporterDocGenParameters.getCookies() && !xporterDocGenParameters.getCookies().isEmpty())
        {
            // Each cookie goes in its own Cookie header as name=value, with no merging or
            // encoding.
            for (Cookie cookie : xporterDocGenParameters.getCookies())
            {
                conn.addHeader("Cookie", cookie.getName() + "=" + cookie.getValue());
            }
        }
        else if (!xporterDocGenParameters.getRequestAuthorization().isEmpty())
        {
            conn.addHeader("Authorization", xporterDocGenParameters.getRequestAuthorization());
        }
    }

    /**
     * Same cookie-then-Authorization order as retrievePermissions, but without the post-function
     * Basic-auth branch, so requests from post functions carry only cookies or the saved header.
     */
    public static void retrievePermissionsResourceLoader(HttpGet conn, XporterDocGenParameters xporterDocGenParameters)
    {
        if (null != xporterDocGenParameters.getCookies() && !xporterDocGenParameters.getCookies().isEmpty())
        {
            for (Cookie cookie : xporterDocGenParameters.getCookies())
            {
                conn.addHeader("Cookie", cookie.getName() + "=" + cookie.getValue());
            }
        }
        else if (!xporterDocGenParameters.getRequestAuthorization().isEmpty())
        {
            conn.addHeader("Authorization", xporterDocGenParameters.getRequestAuthorization());
        }
    }

    /**
     * Reads the attachment id as the last path segment after the platform separator. On Unix,
     * "/data/attachments/PRJ/10001" gives 10001. Null, blank or non-numeric input gives -1 and
     * logs an error rather than throwing.
     */
    public static Long extractAttachmentIdFromFilePath(final String filePath)
    {
        Long result = -1L;
        String attId;
        int startPosition;
        try
        {
            if (filePath != null && !"".equals(filePath.trim()))
            {
                startPosition = filePath.lastIndexOf(File.separator);
                attId = filePath.substring(startPosition + 1, filePath.length());
                result = Long.parseLong(attId);
            }
        }
        catch (Exception e)
        {
            LOGGER.error("An error has occurred while the attachment id is being extracted");
        }
        return result;
    }

    /**
     * Turns a path under the JIRA attachment directory into "base
     * URL/secure/attachment/id/filename"; other paths are returned unchanged. The id is whatever
     * follows the last platform separator and must parse as a long.
     */
    public static String convertAttachPathToLink(String path)
    {
        String pathToConvert = path;

        // The attachment root is fetched twice and must be non-null before the prefix test. Any
        // other path skips the rewrite.
        if (null != ComponentAccessor.getAttachmentPathManager().getAttachmentPath()
                && pathToConvert.startsWith(ComponentAccessor.getAttachmentPathManager().getAttachmentPath()))
        {
            String attachID;
            // The segment after the last separator must parse as a long. A NumberFormatException
            // here is not caught and reaches the caller.
            attachID = pathToConvert.substring(pathToConvert.lastIndexOf(File.separator) + 1);
            pathToConvert = StaticAccessor.getJiraBaseUrl() + "/secure/attachment/" + attachID + "/" + ComponentAccessor.getAttachmentManager()
                    .getAttachment(Long.valueOf(Long.parseLong(attachID))).getFilename();
        }

        return pathToConvert;
    }

    /**
     * Rewrites attachment paths the same way as convertAttachPathToLink, then parses the result as
     * a URL and rebuilds it as a URI from its parts. Only the query is pre-encoded with URIUtil as
     * UTF-8; absent components are passed as empty strings, and a missing port stays -1. Input
     * that is not an absolute URL after rewriting throws MalformedURLException.
     */
    public static URI createUriFromString(String location) throws MalformedURLException, URISyntaxException, URIException
    {
        String attachID, locationCopy;
        locationCopy = location;
        URL url;
        URI uri;
        if (null != ComponentAccessor.getAttachmentPathManager().getAttachmentPath()
                && location.startsWith(ComponentAccessor.getAttachmentPathManager().getAttachmentPath()))
        {

            // The separator position is taken from locationCopy, which still equals location at
            // this point, so both strings give the same index.
            attachID = location.substring(locationCopy.lastIndexOf(File.separator) + 1);
            locationCopy = StaticAccessor.getJiraBaseUrl() + "/secure/attachment/" + attachID + "/" + ComponentAccessor.getAttachmentManager()
                    .getAttachment(Long.valueOf(Long.parseLong(attachID))).getFilename();
        }
        url = new URL(locationCopy);
        uri = new URI((null != url.getProtocol() ? url.getProtocol() : ""), (null != url.getUserInfo() ? url.getUserInfo() : ""),
                (null != url.getHost() ? url.getHost() : ""), url.getPort(), (null != url.getPath() ? url.getPath() : ""),
                (null != url.getQuery() ? URIUtil.encodeQuery(url.getQuery(), "UTF-8") : ""), (null != url.getRef() ? url.getRef() : ""));

        return uri;
    }

    /**
     * Looks at the CORE, SOFTWARE and SERVICE_DESK licenses in that order, skipping undefined and
     * evaluation ones. It returns the license and application key with the largest user limit, or
     * null if none qualifies.
     */
    public static Map.Entry< Option< LicenseDetails >, ApplicationKey > getAtlassianInstanceMaxUsersLicense()
    {
        Map.Entry< Option< LicenseDetails >, ApplicationKey > consideredLicense = null;
        LicensedApplications applications;
        int atlassianMaxUsers = 0;
        ArrayList< Option< LicenseDetails > > licenseDetailsList = new ArrayList< Option< LicenseDetails > >();

        licenseDetailsList.add(ComponentAccessor.getComponentOfType(JiraLicenseManager.class).getLicense(ApplicationKeys.CORE));
        licenseDetailsList.add(ComponentAccessor.getComponentOfType(JiraLicenseManager.class).getLicense(ApplicationKeys.SOFTWARE));
        licenseDetailsList.add(ComponentAccessor.getComponentOfType(JiraLicenseManager.class).getLicense(ApplicationKeys.SERVICE_DESK));

        for (Option< LicenseDetails > licenseDetails : licenseDetailsList)
        {
            if (licenseDetails.isDefined() && !licenseDetails.get().isEvaluation())
            {
                applications = licenseDetails.get().getLicensedApplications();
                if (!applications.getKeys().isEmpty())
                {
                    for (ApplicationKey appKey : applications.getKeys())
                    {
                        // A limit of -1 is compared as if it were 999, and ties keep the entry
                        // found first. For example, if CORE has a limit of 25 and SOFTWARE has -1,
                        // SOFTWARE wins because 999 > 25.
                        if ((atlassianMaxUsers == -1 ? 999 : atlassianMaxUsers) < (applications.getUserLimit(appKey) == -1 ? 999 : applications.getUserLimit(appKey)))
                        {
                            atlassianMaxUsers = applications.getUserLimit(appKey);
                            consideredLicense = new AbstractMap.SimpleEntry< Option< LicenseDetails >, ApplicationKey >(licenseDetails, appKey);
                        }
                    }
                }
                // Once the best limit is -1, the remaining licenses are not examined, so the entry
                // chosen in this license is returned straight away.
                if (atlassianMaxUsers == -1)
                {
                    return consideredLicense;
                }

            }
        }

        return consideredLicense;
    }

    /**
     * Reads the user limit of the license chosen by getAtlassianInstanceMaxUsersLicense. Returns 0
     * when no non-evaluation license exists; otherwise the raw limit is returned, which can be -1.
     */
    public static int getAtlassianInstanceMaxUsers()
    {
        LicensedApplications licenseApp;
        Map.Entry< Option< LicenseDetails >, ApplicationKey > consideredAtlassianLicense = getAtlassianInstanceMaxUsersLicense();
        if (consideredAtlassianLicense == null)
        {
            return 0;
        }

        licenseApp = consideredAtlassianLicense.getKey().get().getLicensedApplications();

        // The limit is read again from the chosen license for its application key, so it equals
        // the value that won the comparison.
        return licenseApp.getUserLimit(consideredAtlassianLicense.getValue());
    }

    /**
     * formatType picks the output family. For the four Word formats, templateExtension (with its
     * dot) then picks the exact Word MIME type; for example, format DOCX with template ".dotm"
     * gives the macro-enabled template type. Text-like types get ";charset=" plus Jira's
     * configured encoding, while SVG and PNG get none.
     */
    public static String getContentType(String formatType, String templateExtension) throws Exception
    {

        if ("DOCX".equalsIgnoreCase(formatType) || "DOCM".equalsIgnoreCase(formatType) || "DOTX".equalsIgnoreCase(formatType)
                || "DOTM".equalsIgnoreCase(formatType))
        {
            if (".DOCX".equalsIgnoreCase(templateExtension))
            {
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document;charset=" + ComponentAccessor
                        .getApplicationProperties()
                        .getEncoding();
            }
            else if (".DOTX".equalsIgnoreCase(templateExtension))
            {
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.template;charset=" + ComponentAccessor
                        .getApplicationProperties()
                        .getEncoding();
            }
            else if (".DOCM".equalsIgnoreCase(templateExtension))
            {
                return "application/vnd.ms-word.document.macroEnabled.12;charset=" + ComponentAccessor
                        .getApplicationProperties().getEncoding();
            }
            else if (".DOTM".equalsIgnoreCase(templateExtension))
            {
                return "application/vnd.ms-word.template.macroEnabled.12;charset=" + ComponentAccessor.getApplicationProperties()
                        .getEncoding();
            }
            else if (".RTF".equalsIgnoreCase(templateExtension))
            {
                // RTF and ODT templates requested as a Word format are served as a .docx document,
                // consistent with getFormatBasedOnExtension mapping rtf to DOCX.
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document;charset=" + ComponentAccessor
                        .getApplicationProperties().getEncoding();
            }
            else if (".ODT".equalsIgnoreCase(templateExtension))
            {
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document;charset=" + ComponentAccessor
                        .getApplicationProperties().getEncoding();
            }
            // An unlisted template extension falls back to the JDK's file-name map, which may
            // return null.
            return URLConnection.guessContentTypeFromName("file" + templateExtension);
        }
        else if ("PDF".equalsIgnoreCase(formatType))
        {
            return "application/pdf;charset=" + ComponentAccessor.getApplicationProperties().getEncoding();
        }
        else if ("SVG".equalsIgnoreCase(formatType))
        {
            return "image/svg";
        }
        else if ("PNG".equalsIgnoreCase(formatType))
        {
            return "image/png";
        }
        else if ("ODT".equalsIgnoreCase(formatType))
        {
            return "application/vnd.oasis.opendocument.text;charset=" + ComponentAccessor.getApplicationProperties().getEncoding();
        }
        else if ("RTF".equalsIgnoreCase(formatType))
        {
            return "application/rtf;charset=" + ComponentAccessor.getApplicationProperties().getEncoding();
        }
        else if ("XLSX".equalsIgnoreCase(formatType))
        {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;charset=" + ComponentAccessor
                    .getApplicationProperties().getEncoding();
        }
        else if ("XLSM".equalsIgnoreCase(formatType))
        {
            return "application/vnd.ms-excel.sheet.macroEnabled.12;charset=" + ComponentAccessor.getApplicationProperties()
                    .getEncoding();
        }

        // Unlisted formats are also guessed from a file name, with formatType appended straight
        // after "file" and no dot added. The result may be null.
        return URLConnection.guessContentTypeFromName("file" + formatType);
    }

    /**
     * Renders Jira wiki markup to XHTML with every render mode enabled, then rewrites the output
     * for a consumer that lacks the table classes and some tags. fieldName is not read.
     */
    public static String renderWikiFieldToHTML(String wikiMarkup, String fieldName)
    {
        WikiRendererFactory factory = new WikiRendererFactory();
        RenderContext rc = new RenderContext();
        RenderMode renderMode = RenderMode.ALL;
        rc.pushRenderMode(renderMode);
        String renderResult = factory.getWikiRenderer().convertWikiToXHtml(rc, wikiMarkup);

        //Fix Table
        renderResult = renderResult
                .replaceAll("class='confluenceTh'", "style='background: #f0f0f0; border: 1px solid #ccc; padding: 3px 4px 3px 4px; text-align: center;'");

        // Only single-quoted class attributes with exactly these values are replaced by inline
        // styles; any other quoting stays unchanged.
        renderResult = renderResult.replaceAll("class='confluenceTable'", "style='border-collapse:collapse;margin:5px 0 5px 2px;width:auto;'");

        renderResult = renderResult.replaceAll("class='confluenceTd'", "style='border:1px solid #ccc;padding:3px 4px 3px 4px;'");

        //replace unsupported tags
        renderResult = renderResult.replaceAll("<del>", "<strike>");//Change strickthrough
        renderResult = renderResult.replaceAll("</del>", "</strike>");//Change strickthrough
        renderResult = renderResult.replaceAll("<ins>", "<u>");//Change underline
        renderResult = renderResult.replaceAll("</ins>", "</u>");//Change underline
        renderResult = renderResult.replaceAll("<tt>", "<tt style=\"background: #f5f5f5;"
                + "border: 1px solid #ccc;"
                + "border-radius: 2px;"
                + "padding: 1px 3px;"
                + "font-family: monospace;\">");

        // One leading <p> and one trailing </p> are removed independently. "<p>a</p>" becomes "a",
        // while "<p>a</p><p>b</p>" becomes "a</p><p>b".
        if (renderResult.startsWith("<p>"))
        {
            renderResult = renderResult.substring(3);
        }

        if (renderResult.endsWith("</p>"))
        {
            renderResult = renderResult.substring(0, renderResult.length() - 4);
        }

        return renderResult;
    }

    /**
     * Maps a file name to an output format by a case-insensitive suffix, checked without a dot, so
     * "reportdocx" also gives DOCX.
     */
    public static String getFormatBasedOnExtension(String filename) throws Exception
    {
        if (filename.toLowerCase().endsWith("docx"))
        {
            return "DOCX";
        }

        if (filename.toLowerCase().endsWith("docm"))
        {
            return "DOCM";
        }

        if (filename.toLowerCase().endsWith("dotx"))
        {
            return "DOTX";
        }

        if (filename.toLowerCase().endsWith("dotm"))
        {
            return "DOTM";
        }

        // RTF templates are produced as DOCX.
        if (filename.toLowerCase().endsWith("rtf"))
        {
            return "DOCX";
        }

        if (filename.toLowerCase().endsWith("odt"))
        {
            return "ODT";
        }

        if (filename.toLowerCase().endsWith("xlsx"))
        {
            return "XLSX";
        }

        if (filename.toLowerCase().endsWith("xlsm"))
        {
            return "XLSM";
        }

        // Any other suffix, including pdf, throws a checked Exception.
        throw new Exception("Unknow extension: " + filename);
    }

    /**
     * Replaces each literal "${key}" in text with the value's toString. Keys whose value is null
     * are skipped, so their placeholders remain in the text. For example, {summary: "A $1"} turns
     * "Title ${summary}" into "Title A $1".
     */
    public static String applyMappingsApi(String text, Map< String, Object > fields)
    {

        List< String > fieldsOnDoc;
        String key, result, fieldKey;
        result = text;
        fieldsOnDoc = new ArrayList< String >(fields.keySet());
        // Keys are ordered by CreateDocumentFunction's comparator rather than the map's own order.
        // When one placeholder's value contains another placeholder, this order decides whether
        // the inner one is expanded.
        Collections.sort(fieldsOnDoc, new CreateDocumentFunction.FIELDSORDENATORBYLENGTH());

        for (Iterator< String > mappings = fieldsOnDoc.iterator(); mappings.hasNext(); )
        {
            fieldKey = mappings.next();
            key = "${" + fieldKey + "}";
            if (fields.get(fieldKey) != null)
            {
                // Pattern.quote and quoteReplacement make both the key and the value literal, so
                // '$' and '\' in a value are not treated as group references.
                result = result.replaceAll(Pattern.quote(key), Matcher.quoteReplacement(fields.get(fieldKey).toString()));
            }
        }

        return result;
    }

    /**
     * Lists the text between "${" and the first following "}" for each match, in order and keeping
     * duplicates. "${a} ${b} ${a}" gives [a, b, a], and "${a{b}}" gives "a{b".
     */
    public static List< String > getMappingsFromString(String text)
    {
        List< String > fieldsOnDoc = new ArrayList< String >();
        Matcher fieldsMatcher = Pattern.compile("\\$\\{(.*?)\\}").matcher(text);

        while (fieldsMatcher.find())
        {
            fieldsOnDoc.add(fieldsMatcher.group(1));
        }
        return fieldsOnDoc;
    }

    /**
     * Substitutes field values into text in one of two ways. The post-function path loads the text
     * as an Aspose Words document and fills ${key} placeholders in its plain text. The other path
     * replaces "$" + key directly. fromSendReportPostFunction is unboxed, so null throws
     * NullPointerException.
     */
    public static String applyMappings(String text, Map< String, Object > fields, Boolean fromSendReportPostFunction, MutableIssue issue,
            XporterDocGenParameters xporterDocGenParameters, XporterLoadResourceHandler xporterLoadResourceHandler)
    {

        List< String > fieldsOnDoc;
        String key, result, fieldKey;
        LinkedHashSet< String > fieldsOnDocument;
        HashMap< String, ArrayList< FunctionField > > functionFieldsOnDocument;
        ArrayList< String > fieldOnText;
        String rxFieldsWithBrackets = "\\$\\{([^\\{\\}]+)\\}";
        String rxFieldsNoBrackets = "\\$\\{([^\\{\\}]+)\\}";
        // Both patterns match ${...} with no brace inside the braces, so "${a}" matches and
        // "${a{b}}" does not.
        String rxFields = (fromSendReportPostFunction.booleanValue() ? rxFieldsNoBrackets : rxFieldsWithBrackets);
        result = text;

        if (fromSendReportPostFunction)
        {
            Matcher m1 = Pattern.compile(rxFields).matcher(result);
            Document documentFromText;
            fieldOnText = new ArrayList< String >();
            fieldsOnDocument = new LinkedHashSet< String >();
            functionFieldsOnDocument = new HashMap< String, ArrayList< FunctionField > >();
            String resultAfterProcessFunctionFields;
            while (m1.find())
            {
                // Group 0 keeps the full "${...}" text, which is the form normalizeFieldList
                // receives.
                fieldOnText.add(m1.group(0));
            }

            XporterBuilderUtils.normalizeFieldList(fieldOnText, fieldsOnDocument, functionFieldsOnDocument);
            Map< CustomField, String[] > customFieldMap = FieldMapper.getCustomfieldmap();
            List< String > customFieldsNameList = new ArrayList< String >();
            for (Map.Entry< CustomField, String[] > curEntry : customFieldMap.entrySet())
            {
                for (String fieldName : curEntry.getValue())
                {
                    customFieldsNameList.add(fieldName);
                }
            }
            try
            {
                // Line breaks become <br/> before loading, so the text is read with its breaks as
                // HTML-style markup. The bytes are encoded as UTF-8.
                String textReviewd = text.replaceAll("\r\n", "<br/>").replaceAll("\n", "<br/>");
                InputStream stream = new ByteArrayInputStream(textReviewd.getBytes("UTF-8"));
                documentFromText = new Document(stream, XporterDocumentUtils.getLoadingOptionsForResourceLoading(xporterLoadResourceHandler));
                xporterDocGenParameters.setRenderingToEmailFields(true);

                xporterDocGenParameters.setRenderingToEmailFields(false);
                // Placeholders are replaced in the document's plain text, trimmed. Any exception
                // leaves result as the unchanged input text and is logged only at debug level.
                resultAfterProcessFunctionFields = documentFromText.getText().trim();
                // reset keeps a reference to the string as it was at this point. Because strings
                // are immutable, the loop scans the text before any replacements while they build
                // up in resultAfterProcessFunctionFields. Lookups use the bare key from group 1.
                m1.reset(resultAfterProcessFunctionFields);
                while (m1.find())
                {
                    if (fields.get(m1.group(1)) != null)
                    {
                        resultAfterProcessFunctionFields = resultAfterProcessFunctionFields.replaceAll(Pattern.quote(m1.group(0)),
                                Matcher.quoteReplacement(fields.get(m1.group(1)).toString()));
                    }
                }
                result = resultAfterProcessFunctionFields;
            }
            catch (UnsupportedEncodingException e)
            {
                LOGGER.debug("UnsupportedEncodingException while replacing Function Fields in post function", e);
            }
            catch (Exception e)
            {
                LOGGER.debug("Exception while replacing Function Fields in post function", e);

            }

        }
        else
        {
            fieldsOnDoc = new ArrayList< String >(fields.keySet());
            Collections.sort(fieldsOnDoc, new CreateDocumentFunction.FIELDSORDENATORBYLENGTH());

            for (Iterator< String > mappings = fieldsOnDoc.iterator(); mappings.hasNext(); )
            {
                fieldKey = mappings.next();
                // This path looks for "$" followed directly by the key, so a key "name" matches
                // "$name" but not "${name}". If "$name" is replaced before "$nameFull", then with
                // name = "Ann" the text "$nameFull" becomes "AnnFull"; the comparator's order
                // therefore matters.
                key = "$" + fieldKey;

                if (fields.get(fieldKey) != null)
                {
                    result = result.replaceAll(Pattern.quote(key), Matcher.quoteReplacement(fields.get(fieldKey).toString()));
                }
            }
        }

        return result;
    }

    /**
     * Cleans only the last backslash-separated segment of a path. Each run of \ : " * ? < > |
     * becomes one "_", so "C:\out\a:b?.docx" becomes "C:\out\a_b_.docx". Forward slashes are
     * neither split on nor replaced.
     */
    public static String filenameValidate(String result)
    {
        // StringUtils.split drops empty tokens, so an empty string or one made only of backslashes
        // yields no tokens and the next line throws ArrayIndexOutOfBoundsException.
        String[] splits = StringUtils.split(result, "\\");
        String toFind = splits[splits.length - 1];

        String newFilename = toFind.replaceAll("[\\\\:\"*?<>|]+", "_");

        // Everything up to and including the last backslash is kept as it was. With no backslash,
        // lastIndexOf gives -1 and the whole string is the cleaned name.
        return result.substring(0, result.lastIndexOf("\\") + 1) + newFilename;
    }

    /**
     * Reads this plugin's version from the plugin accessor. Any exception, such as the plugin not
     * being found, returns a fixed placeholder string instead.
     */
    public static String getXporterVersion()
    {
        String version;
        try
        {
            version = ComponentAccessor.getPluginAccessor().getPlugin("com.soldara.plugins.jiraxporter")
                    .getPluginInformation().getVersion();

        }
        catch (Exception e)
        {
            version = "undifined";
        }
        return version;
    }

    /**
     * True when the running Jira build version compares at or above 7.2.2 using this package's
     * Version ordering.
     */
    public static boolean isToEnableJSD()
    {
        BuildUtilsInfo buildUtilsInfo = ComponentAccessor.getComponent(BuildUtilsInfo.class);
        Version jiraVersion = new Version(buildUtilsInfo.getVersion());
        Version requiredVersion = new Version("7.2.2");
        return jiraVersion.compareTo(requiredVersion) >= 0;
    }

    /**
     * Formats one function-field value according to fieldModel's function type. Failures in date
     * parsing and in Wiki or Html rendering are logged and return "", and so do unhandled types. A
     * number that does not parse as a double throws NumberFormatException to the caller.
     */
    public static Object processFieldHelper(FieldModel fieldModel, String functionValue, ComponentContainer componentContainer, Map< String, Object > fields, boolean keepHTML)
    {
        switch (fieldModel.getFunctionType())
        {
            case DateFormat:
                LOGGER.debug("Processing field 'DateFormat'.");

                try
                {
                    // Dates are interpreted in the logged-in user's time zone. A ParseException
                    // from DateHelper results in an empty string.
                    String userTZ = ((TimeZoneManager)ComponentAccessor.getComponentOfType(TimeZoneManager.class)).getLoggedInUserTimeZone().getID();
                    return DateHelper.parseDate(functionValue, fieldModel.getFormat(), userTZ);
                }
                catch (ParseException e)
                {
                    LOGGER.error(e.getMessage());
                    return "";
                }
            case NumberFormat:
                // Without a locale, NumberHelper applies the format unlocalized; otherwise
                // parseLocale must accept the locale string, or IllegalArgumentException
                // propagates.
                if (fieldModel.getLocale() == null)
                {
                    LOGGER.debug("Processing field 'NumberFormat'.");
                    return NumberHelper.formatNumber(fieldModel.getFormat(),
                            Double.parseDouble(functionValue));
                }
                else
                {
                    Locale loc = parseLocale(fieldModel.getLocale());

                    LOGGER.debug("Processing field 'Localized NumberFormat'.");
                    return NumberHelper.localizedFormat(loc, fieldModel.getFormat(),
                            Double.parseDouble(functionValue));
                }
            case FullName:
                LOGGER.debug("Processing field 'FullName'.");

                // functionValue is treated as a username and resolved through the container's user
                // manager; the email case below does the same.
                return componentContainer.getUserManager().retrieveFullNameByUsername(functionValue);
            case EmailAddress:
                LOGGER.debug("Processing field 'EmailAddress'.");

                return componentContainer.getUserManager().retrieveEmailByUsername(functionValue);
            case Escape:
                LOGGER.debug("Processing field 'Escape'.");

                // Escapes the value with the JavaScript string rules of Commons Lang.
                return StringEscapeUtils.escapeJavaScript(functionValue);
            case Wiki:
                LOGGER.debug("Processing field 'Escape'.");

                // The field map is wrapped as a one-item issue list under the
                // DOCUMENT_POST_FUNCTION key, so the expression is evaluated against this single
                // issue. With null fields nothing is rendered and "" is returned.
                Map< String, List< Map< String, Object > > > data = new LinkedHashMap<>();
                if (null != fields)
                {
                    List< Map< String, Object > > issueList = new LinkedList<>();
                    issueList.add(fields);
                    data.put(XporterExecutionContext.DOCUMENT_POST_FUNCTION.toString(), issueList);

                    // Each call creates its own progress tracker with a fresh generated id.
                    ExportProgressInfo epi = new ExportProgressInfo(XporterUtils.generateUUID());
                    try
                    {
                        if (keepHTML)
                        {
                            String htmlValue = AsposeWordConverter.processHTML(fieldModel.getExpression(), data, componentContainer,
                                    ProcessParameters.create(XporterExecutionContext.DOCUMENT_POST_FUNCTION, epi));

                            // The rendered page is parsed with jsoup, and only the inner HTML of
                            // its body is returned, without the html and head wrappers.
                            org.jsoup.nodes.Document doc = Jsoup.parse(htmlValue);
                            return doc.getElementsByTag("body").html().toString();

                        }
                        else
                        {
                            return AsposeWordConverter.processText(fieldModel.getExpression(), data, componentContainer,
                                    ProcessParameters.create(XporterExecutionContext.DOCUMENT_POST_FUNCTION, epi));
                        }
                    }
                    catch (Exception e)
                    {
                        LOGGER.error("Xporter was not able to resolve mapping: " + fieldModel.getExpression(), e);
                        return "";
                    }
                }
                return "";
            case Html:
                LOGGER.debug("Processing field 'Escape'.");

                Map< String, List< Map< String, Object > > > data2 = new LinkedHashMap< String, List< Map< String, Object > > >();
                if (null != fields)
                {
                    List< Map< String, Object > > issueList = new LinkedList< Map< String, Object > >();
                    issueList.add(fields);
                    // Same flow as Wiki, except that the single issue is stored under the literal
                    // key "JIRA" and the same DOCUMENT_POST_FUNCTION context is used.
                    data2.put("JIRA", issueList);

                    ExportProgressInfo epi = new ExportProgressInfo(XporterUtils.generateUUID());
                    try
                    {
                        if (keepHTML)
                        {
                            String htmlValue = AsposeWordConverter.processHTML(fieldModel.getExpression(), data2, componentContainer,
                                    ProcessParameters.create(XporterExecutionContext.DOCUMENT_POST_FUNCTION, epi));

                            org.jsoup.nodes.Document doc = Jsoup.parse(htmlValue);

                            return doc.getElementsByTag("body").html().toString();

                        }
                        else
                        {
                            return AsposeWordConverter.processText(fieldModel.getExpression(), data2, componentContainer,
                                    ProcessParameters.create(XporterExecutionContext.DOCUMENT_POST_FUNCTION, epi));
                        }
                    }
                    catch (Exception e)
                    {
                        LOGGER.error("Xporter was not able to resolve mapping: " + fieldModel.getExpression(), e);
                        return "";
                    }
                }
                return "";
            default:
                LOGGER.debug("Processing field 'Default'.");
        }

        return "";
    }

    /**
     * Splits on "_" into language, country and variant. "pt_BR" gives Locale("pt", "BR"), and four
     * parts throw IllegalArgumentException. split drops trailing empty parts, so "en_" is read as
     * just "en", while "_US" gives an empty language with country US.
     */
    public static Locale parseLocale(String locale) {
        String[] parts = locale.split("_");
        switch (parts.length){
            case 1: {return new Locale(parts[0]);}
            case 2: {return new Locale(parts[0], parts[1]);}
            case 3: { return new Locale(parts[0], parts[1], parts[2]);}
            default:
                throw new IllegalArgumentException("Invalid locale: " + locale);
        }
    }
}
