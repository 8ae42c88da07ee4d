/*
 * Loads image bytes for a URL produced by jeditor. The bytes come either from a file in a dated
 * folder under Jira's default attachment path or from the content of a Jira attachment. loadFile
 * parses the URL's query parameters and tries imgId, then attachId, then issueId with attachName,
 * using the first that is present. Every failure path, including parse errors, unknown ids and I/O
 * errors, ends in null rather than an exception reaching the caller.
 */
package com.soldara.jiraxporter.mapping.integration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.util.io.InputStreamConsumer;
import com.soldara.jiraxporter.mapping.integration.api.ImageFileLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.log4j.Logger;

public class JeditorImageLoader implements ImageFileLoader
{

    private static final Logger logger = Logger.getLogger(JeditorImageLoader.class);

    /**
     * Folder under the default attachment path that holds jeditor images, split into year, month
     * and day subfolders.
     */
    private static final String CONST_JEDITOR_IMAGES_FOLDER = "ck_upload_store";
    private static final String CONST_JEDITOR_FILE_PREFIX = "ckupload";
    private static final String CONST_JEDITOR_URL_FILENAME_PARAM = "fileName";
    private static final String CONST_JEDITOR_URL_IMGID_PARAM = "imgId";
    private static final String CONST_JEDITOR_URL_ATTACHID_PARAM = "attachId";
    private static final String CONST_JEDITOR_URL_ISSUE_ID_PARAM = "issueId";
    private static final String CONST_JEDITOR_URL_ATTACH_NAME_PARAM = "attachName";

    /**
     * Loads the image referenced by the url parameters.
     * If the url has an imgId, the image file is read from the jeditor image folder
     * ("attachment path/ck_upload_store/YEAR/MONTH/DAY/imgId").
     * Otherwise the image is loaded from an attachment, either by attachId or by issueId and attachName.
     * If the jeditor folder structure changes, loading by imgId will not work.
     */
    @Override
    public byte[] loadFile(String url)
    {
        // A null URL returns before any URI parsing.
        if (null == url)
        {
            return null;
        }
        try
        {
            // Query parameters are decoded as UTF-8; a string that is not a valid URI throws here,
            // and the catch returns null.
            List<NameValuePair> params = URLEncodedUtils.parse(new URI(url), "UTF-8");
            logger.debug("Loading param imgId from url.");
            String imgId = parseUrlParam(params, CONST_JEDITOR_URL_IMGID_PARAM);
            // An imgId takes precedence: when it is present, the attachment parameters are never
            // consulted, even if the file cannot be read.
            if (null != imgId && !"".equals(imgId))
            {
                return loadImageData(imgId);
            }
            else
            {
                logger.debug("Param imgId is empty.");
            }
            String attachId = parseUrlParam(params, CONST_JEDITOR_URL_ATTACHID_PARAM);
            if (null != attachId && !"".equals(attachId))
            {
                return loadImageByAttachId(attachId);
            }
            else
            {
                logger.debug("Param attachId is empty.");
            }
            String issueId = parseUrlParam(params, CONST_JEDITOR_URL_ISSUE_ID_PARAM);
            String attachName = parseUrlParam(params, CONST_JEDITOR_URL_ATTACH_NAME_PARAM);
            // Both issueId and attachName must be non-empty; with only one of them the result is
            // null.
            if (null != issueId && !"".equals(issueId) && null != attachName && !"".equals(attachName))
            {
                return loadImageByAttachName(attachName, issueId);
            }
            return null;
        }
        catch (Exception e)
        {
            // Only the URL is logged, not the exception itself.
            logger.error("Xporter was not able to load image " + url + " from jeditor.");
            return null;
        }
    }

    private byte[] loadImageByAttachName(String attachName,String issueId)
    {
        Long issueIdNumber = null;
        try
        {
            // A non-numeric issueId returns null here instead of reaching loadFile's catch.
            issueIdNumber = Long.parseLong(issueId);
        }catch(Exception e)
        {

            return null;
        }
        Issue issue = ComponentAccessor.getIssueManager().getIssueObject(issueIdNumber);
        if (issue == null)
        {
            return null;
        }
        // Returns the first attachment whose file name matches exactly and case-sensitively;
        // duplicate names resolve to the earliest one in the list from getAttachments.
        for (Attachment attachment : issue.getAttachments())
        {
            if(attachment.getFilename().equals(attachName))
            {
                return loadImageAttachement(attachment);
            }
        }
        return null;
    }

    private byte[] loadImageByAttachId(String attachId)
    {
        // Unlike the issueId path, a non-numeric attachId throws NumberFormatException, which
        // loadFile catches and turns into null.
        Attachment attachment = ComponentAccessor.getAttachmentManager().getAttachment(Long.parseLong(attachId));
        if (attachment == null)
        {
            return null;
        }
        return loadImageAttachement(attachment);
    }

    private byte[] loadImageAttachement(Attachment attachment)
    {
        byte[] result = null;
        try
        {
            // The stream is read fully into memory inside the consumer; an IOException there is
            // logged and null is returned.
            result = ComponentAccessor.getAttachmentManager().streamAttachmentContent(attachment, new InputStreamConsumer<byte[]>()
            {
                @Override
                public byte[] withInputStream(InputStream is) throws IOException
                {
                    return IOUtils.toByteArray(is);
                }
            });
        }
        catch (IOException e)
        {
            logger.error("Unable to load image from attachment.", e);
        }

        return result;
    }

    private byte[] loadImageData(String imgId) throws IOException
    {
        // The image id must be a plain file name, never a path
        if (imgId.contains("..") || imgId.contains("/") || imgId.contains("\\"))
        {
            // Rejected ids return null without touching the file system.
            logger.error("Invalid jeditor image id.");
            return null;
        }
        String attachmentPath = ComponentAccessor.getAttachmentPathManager().getDefaultAttachmentPath();
        String imgFolderStructured = imgFolderStructured(imgId);
        StringBuilder stb = new StringBuilder();
        // For imgId ckupload20200102abc.png and attachment path A, this builds
        // A/ck_upload_store/2020/01/02/ckupload20200102abc.png, with the platform separator in
        // place of /.
        String filePath = stb
            .append(attachmentPath)
            .append(File.separator)
            .append(CONST_JEDITOR_IMAGES_FOLDER)
            .append(File.separator)
            .append(imgFolderStructured)
            .append(File.separator)
            .append(imgId)
            .toString();
        logger.info("Loading jeditor image: " + filePath);
        // A missing file throws FileNotFoundException, which propagates to loadFile and becomes
        // null; try-with-resources closes the stream.
        try (InputStream is = new FileInputStream(new File(filePath)))
        {
            return IOUtils.toByteArray(is);
        }
    }

    /**
     * Converts an image id (CONST_JEDITOR_FILE_PREFIX+YEAR+MONTH+DAY+other) to the path YEAR/MONTH/DAY,
     * using the platform file separator.
     * ex. ckupload2019111518473 gives 2019/11/15
     */
    private String imgFolderStructured(String imgId)
    {
        StringBuilder stb = new StringBuilder();
        // The prefix itself is not checked, only skipped by its length of 8: year is characters 8
        // to 11, month 12 to 13 and day 14 to 15. An id shorter than 16 characters throws
        // StringIndexOutOfBoundsException, which loadFile catches.
        String year = imgId.substring(CONST_JEDITOR_FILE_PREFIX.length(), CONST_JEDITOR_FILE_PREFIX.length() + 4);
        String month = imgId.substring(CONST_JEDITOR_FILE_PREFIX.length() + 4, CONST_JEDITOR_FILE_PREFIX.length() + 6);
        String day = imgId.substring(CONST_JEDITOR_FILE_PREFIX.length() + 6, CONST_JEDITOR_FILE_PREFIX.length() + 8);
        return stb
            .append(year)
            .append(File.separator)
            .append(month)
            .append(File.separator)
            .append(day)
            .toString();
    }

    private String parseUrlParam(List<NameValuePair> params, String paramName)
    {
        // Returns the value of the first matching name; a parameter given without = yields null,
        // which callers treat like an absent one.
        for (NameValuePair nameValuePair : params)
        {
            if (paramName.equals(nameValuePair.getName()))
            {
                return nameValuePair.getValue();
            }
        }
        return null;
    }
}
