/*
 * Turns a stored server ID into a ready-to-run FileServer that uploads one generated export file.
 * The server record is loaded through StaticAccessor, its JSON connection string becomes a string
 * map, and the first issue of the export is resolved. Those values, together with the caller's
 * filename template and temp file path, go to the FTP or Confluence implementation. The caller
 * then calls sendFile on the result, which is null when the record's type matches neither kind.
 */
package com.soldara.jiraxporter.export.api.integration.fileserver;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldara.jiraxporter.ao.entity.XporterServer;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.format.ServerType;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.resources.XporterLoadResourceHandler;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.exceptions.UnableToLookUpFileServerException;
import com.soldara.jiraxporter.export.api.integration.fileserver.impl.ConfluenceFileServer;
import com.soldara.jiraxporter.export.api.integration.fileserver.impl.FTPFileServer;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * File Server lookup class.
 *
 */
public class FileServerLookup {

    private static final Logger LOGGER = Logger.getLogger(FileServerLookup.class);

    /**
     * Finds a associated file server based on the given fileServerId
     *
     * @param fileServerId ID of the file server being used
     * @param fileNameOriginal
     * @param tempFile
     * @param xporterDocGenParameters
     * @param properties
     * @param fromSendReportPostFunction
     * @param componentContainer
     * @return file server Obj
     */
    public FileServer lookup(Integer fileServerId, String fileNameOriginal, String tempFile,
                                      XporterDocGenParameters xporterDocGenParameters,
                                      Map<String, Object> properties, boolean fromSendReportPostFunction,
                                      ComponentContainer componentContainer) throws UnableToLookUpFileServerException {

        // An unknown ID yields null here and becomes the checked exception below, so callers never
        // get a server for a missing record.
        XporterServer xporterFileServer = StaticAccessor.getXporterServerAOService().getByID(fileServerId);

        if (xporterFileServer == null) {
            LOGGER.error("XporterFileServer not found.");
            throw new UnableToLookUpFileServerException("No File Server found with id: " + fileServerId);
        }

        // The handler wraps the component container and is passed through to the filename mapping
        // done inside sendFile.
        final XporterLoadResourceHandler xporterLoadResourceHandler = new XporterLoadResourceHandler(componentContainer);

        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        // The connection settings live as a flat JSON object of string values, such as host, port,
        // path, username and an encrypted password. The servers later overwrite the password entry
        // of this map in place.
        Map<String, String> currentConnInfo = gson.fromJson(xporterFileServer.getConnStr(), type);

        MutableIssue issue;
        // Automated reports carry the marker "AUTOMATED_REPORT" instead of issue keys, so no issue
        // is resolved and the servers get a null issue.
        if (!"AUTOMATED_REPORT".equals(xporterDocGenParameters.getIssues())) {
            String issuesList = xporterDocGenParameters.getIssues();
            int firstCommaIndex = issuesList.indexOf(';');
            // Only the first key of a semicolon-separated list is used; for "ABC-1;ABC-2" the
            // issue is ABC-1, and a list without ';' is used whole.
            issue = ComponentAccessor.getIssueManager().getIssueObject(-1 != firstCommaIndex ? issuesList.substring(0, firstCommaIndex) : issuesList);
        } else {
            issue = null;
        }
        FileServer result = null;
        // The type string selects the implementation; any other value leaves result null.
        if ("FTP".equals(xporterFileServer.getType())) {
            result = new FTPFileServer(fileNameOriginal, tempFile, issue, xporterDocGenParameters, properties,
                    xporterLoadResourceHandler, currentConnInfo, fromSendReportPostFunction, componentContainer) ;

        } else if (ServerType.CONFLUENCE.getValue().equals(xporterFileServer.getType())) {
            result = new ConfluenceFileServer(fileNameOriginal, tempFile, issue, xporterDocGenParameters, properties,
                    xporterLoadResourceHandler, currentConnInfo, fromSendReportPostFunction, componentContainer) ;
        }

        return result;
    }
}
