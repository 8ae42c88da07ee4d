/*
 * Uploads a generated export file as an attachment on a Confluence page, reached through a Jira
 * application link. All inputs arrive through the constructor from FileServerLookup, and sendFile
 * does the whole job in one call. It expands the filename template from the issue, checks the
 * page's attachments for that name, then either adds a new version or creates the attachment.
 * Errors are logged and never rethrown.
 */
package com.soldara.jiraxporter.export.api.integration.fileserver.impl;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFilePart;
import com.atlassian.sal.api.net.ResponseStatusException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.resources.XporterLoadResourceHandler;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.export.api.integration.fileserver.FileServer;
import com.soldara.jiraxporter.security.AsymmetricCipherImpl;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;
import com.soldara.jiraxporter.utils.XporterUtils;
import com.soldara.jiraxporter.workflow.CreateDocumentFunction;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.net.URLCodec;
import org.apache.log4j.Logger;

/**
 * Confluence File Server.
 *
 */
public class ConfluenceFileServer implements FileServer {

    private static final Logger LOGGER = Logger.getLogger(ConfluenceFileServer.class);

    private String fileNameOriginal;
    private String tempFile;
    private MutableIssue issue;
    private XporterDocGenParameters xporterDocGenParameters;
    private Map<String, Object> properties;
    private XporterLoadResourceHandler xporterLoadResourceHandler;
    private Map<String, String> currentConnInfo;
    private boolean fromSendReportPostFunction;
    private ComponentContainer componentContainer;

    public ConfluenceFileServer(String fileNameOriginal, String tempFile, MutableIssue issue,
                                XporterDocGenParameters xporterDocGenParameters, Map<String, Object> properties,
                                XporterLoadResourceHandler xporterLoadResourceHandler,
                                Map<String, String> currentConnInfo,
                                boolean fromSendReportPostFunction, ComponentContainer componentContainer) {
        this.fileNameOriginal = fileNameOriginal;
        this.tempFile = tempFile;
        this.issue = issue;
        this.xporterDocGenParameters = xporterDocGenParameters;
        this.properties = properties;
        this.xporterLoadResourceHandler = xporterLoadResourceHandler;
        this.currentConnInfo = currentConnInfo;
        this.fromSendReportPostFunction = fromSendReportPostFunction;
        this.componentContainer = componentContainer;
    }

    /**
     * Decrypts the password, resolves the Confluence application link, and expands the filename
     * template. It then looks the name up among the page's attachments and posts the temp file,
     * either as a new version of the matching attachment or as a new one. Every failure is logged
     * and swallowed, so callers cannot tell whether the upload happened.
     */
    @Override
    public void sendFile() {
        try {
            // The stored password is encrypted; it is replaced in the shared map with its plain
            // form so that the Basic header below can use it.
            currentConnInfo.put("password", AsymmetricCipherImpl.getInstance().decrypt(currentConnInfo.get("password")));
            String confluenceId = currentConnInfo.get("confluenceId");
            String pageId = currentConnInfo.get("pageId");
            ApplicationId id = new ApplicationId(confluenceId);

            // The application ID comes from the "confluenceId" setting; if no such link exists,
            // nothing is sent.
            final ApplicationLink appLink = StaticAccessor.getApplicationLinkService().getApplicationLink(id);
            if (appLink == null) {
                LOGGER.error("Failed to load ApplicaitonLink with id: " + confluenceId);
                return;
            }

            final ApplicationLinkRequestFactory appLinkReqFact = appLink.createAuthenticatedRequestFactory();

            ApplicationLinkRequest request;
            try {
                String fileName = fileNameOriginal;
                // A blank or null template skips field mapping; otherwise placeholders are filled
                // from the issue and parameters, and the result is passed through
                // filenameValidate.
                if (fileName != null && !"".equals(fileName.trim())) {
                    fileName = CreateDocumentFunction.applyMappings(
                            fileName,
                            CreateDocumentFunction.getFields(issue,
                                    null,
                                    fileName,
                                    xporterDocGenParameters,
                                    fromSendReportPostFunction,
                                    properties),
                            fromSendReportPostFunction, issue,
                            xporterDocGenParameters,
                            xporterLoadResourceHandler,
                            componentContainer);
                    fileName = XporterUtils.filenameValidate(fileName);
                    LOGGER.debug("Transformed filename: " + fileName);
                }
                URLCodec codec = new URLCodec();

                // The name is URL-encoded because it goes into a query string; for example, spaces
                // become '+'.
                final String finalFileName = codec.encode(fileName);

                // This first request only lists the page's attachments that have this filename, to
                // decide between creating and updating.
                request = appLinkReqFact.createRequest(Request.MethodType.GET, "/rest/api/content/" + pageId + "/child/attachment?filename=" + finalFileName);
                // Atlassian REST endpoints skip their XSRF check when this header is present. The
                // request also gets explicit Basic credentials from the settings on top of the
                // link's own authentication.
                request.addHeader("X-Atlassian-Token", "nocheck");
                String username = currentConnInfo.get("username");
                String password = currentConnInfo.get("password");
                String basicAuthentication = username + ":" + password;
                String basicAuthenticationEncoded = Base64.getEncoder().encodeToString(basicAuthentication.getBytes());
                String headerBasicAuthentication = "Basic " + basicAuthenticationEncoded;
                request.addHeader("Authorization", headerBasicAuthentication);
                String result = request.execute();
                JsonParser jsonParser = new JsonParser();
                JsonElement jsonElement = jsonParser.parse(result);
                boolean exists = false;
                String attachmentId = "";
                // The JSON lookup compares each attachment's "title" with the unencoded name and
                // keeps the id of the first match.
                JsonArray attachments = jsonElement.getAsJsonObject().get("results").getAsJsonArray();
                for (JsonElement attachment : attachments) {
                    if (attachment.getAsJsonObject().get("title").getAsString().equals(fileName)) {
                        exists = true;
                        attachmentId = attachment.getAsJsonObject().get("id").getAsString();
                        break;
                    }
                }
                // Posting to an attachment's /data path stores a new version of it; posting to the
                // page's attachment collection creates a new one.
                if (exists) {
                    //attachment exists
                    request = appLinkReqFact.createRequest(Request.MethodType.POST, "/rest/api/content/" + pageId + "/child/attachment/" + attachmentId + "/data");
                } else {
                    request = appLinkReqFact.createRequest(Request.MethodType.POST, "/rest/api/content/" + pageId + "/child/attachment");
                }
                // A new request object was created, so the token and Authorization headers must be
                // added again.
                request.addHeader("X-Atlassian-Token", "nocheck");
                username = currentConnInfo.get("username");
                password = currentConnInfo.get("password");
                basicAuthentication = username + ":" + password;
                basicAuthenticationEncoded = Base64.getEncoder().encodeToString(basicAuthentication.getBytes());
                headerBasicAuthentication = "Basic " + basicAuthenticationEncoded;
                request.addHeader("Authorization", headerBasicAuthentication);

                List<RequestFilePart> files = new ArrayList<>();
                // The extension is the text after the last dot, for example "report.docx" gives
                // "docx"; a name without a dot gives the whole name.
                String outputExtension = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
                // The temp file is sent as a multipart part named "file" under the final filename,
                // with a content type chosen from the extension.
                files.add(new RequestFilePart(XporterUtils.getContentType(outputExtension, "." + outputExtension), fileName, new File(tempFile), "file"));
                request.setFiles(files);
            } catch (CredentialsRequiredException credReqEx) {
                LOGGER.error("Failed to upload to Confluence Page due to CredentialsRequiredException. Probably Confluence stopped trusting JIRA? confluenceId:" + confluenceId, credReqEx);
                return;
            }

            try {
                // Only this call performs the upload; setFiles above merely attached the part.
                request.execute();
            } catch (ResponseStatusException resStatExcp) {
                // A non-success HTTP status is logged with the response body, which carries
                // Confluence's error message.
                LOGGER.error(
                        "Failed to upload to Confluence Page due to ResponseStatusException. confluenceId:" + confluenceId +
                        "; pageId:" + pageId + "; " + resStatExcp.getResponse().getResponseBodyAsString(), resStatExcp);
                return;
            }
        } catch (Exception e) {
            // Catches everything else, including a JSON response that lacks "results", so sendFile
            // always returns normally.
            LOGGER.error("ERROR", e);
        }
    }
}
