/*
 * Uploads a generated export file to an FTP server, into a directory built from the configured
 * path plus any folders inside the expanded filename. The constructor only stores what
 * FileServerLookup gathered, and sendFile does everything. It decrypts the password, expands and
 * splits the filename, expands placeholders in the path, and connects in passive binary mode. It
 * then creates or enters each directory level and stores the file under its bare name. Failures
 * are logged, not thrown.
 */
package com.soldara.jiraxporter.export.api.integration.fileserver.impl;

import com.atlassian.jira.issue.MutableIssue;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.resources.XporterLoadResourceHandler;
import com.soldara.jiraxporter.export.api.integration.fileserver.FileServer;
import com.soldara.jiraxporter.security.AsymmetricCipherImpl;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;
import com.soldara.jiraxporter.utils.XporterUtils;
import com.soldara.jiraxporter.workflow.CreateDocumentFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.log4j.Logger;

public class FTPFileServer implements FileServer {

    private static final Logger LOGGER = Logger.getLogger(FTPFileServer.class);
    private String fileNameOriginal;
    private String tempFile;
    private MutableIssue issue;
    private XporterDocGenParameters xporterDocGenParameters;
    private Map<String, Object> properties;
    private XporterLoadResourceHandler xporterLoadResourceHandler;
    private Map<String, String> currentConnInfo;
    private boolean fromSendReportPostFunction;
    private ComponentContainer componentContainer;

    public FTPFileServer(String fileNameOriginal, String tempFile, MutableIssue issue,
                         XporterDocGenParameters xporterDocGenParameters,
                         Map<String, Object> properties, XporterLoadResourceHandler xporterLoadResourceHandler,
                         Map<String, String> currentConnInfo, boolean fromSendReportPostFunction,
                         ComponentContainer componentContainer) {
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

    @Override
    public void sendFile() {
        try {
            // The password is decrypted in place in the shared settings map before the login below
            // uses it.
            currentConnInfo.put("password", AsymmetricCipherImpl.getInstance().decrypt(currentConnInfo.get("password")));
            // A trailing slash is forced so the path can be joined with folder names; "/reports"
            // becomes "/reports/".
            if (!currentConnInfo.get("path").endsWith("/")) {
                currentConnInfo.put("path", currentConnInfo.get("path") + "/");
            }
            String tempPath = currentConnInfo.get("path");
            String fileName = fileNameOriginal;
            // A non-blank template gets its placeholders filled from the issue and parameters,
            // then goes through filenameValidate.
            if (fileName != null && !"".equals(fileName.trim())) {
                fileName = CreateDocumentFunction.applyMappings(
                        fileName,
                        CreateDocumentFunction.getFields(issue,
                                null,
                                fileName,
                                xporterDocGenParameters,
                                fromSendReportPostFunction,
                                properties),
                        fromSendReportPostFunction,
                        issue,
                        xporterDocGenParameters,
                        xporterLoadResourceHandler,
                        componentContainer);
                fileName = XporterUtils.filenameValidate(fileName);
                LOGGER.debug("Transformed filename: " + fileName);
            }
            // Folders in the expanded name move into the path, and only the last segment stays as
            // the file name. With path "/reports/" and name "q1/ABC-1.docx", the name becomes
            // "ABC-1.docx" and the path "/reports/q1". Because the path always ends in '/', its
            // last slash is its final character, so the whole configured path is kept as the
            // prefix.
            if (fileName.contains("/")){
                int barIndex = fileName.lastIndexOf("/");
                int tempPathBarIndex = tempPath.lastIndexOf("/");
                if (barIndex != -1 && tempPathBarIndex != -1) {
                    String fileNameTempPath = fileName.substring(0, barIndex);
                    fileName = fileName.substring(barIndex + 1, fileName.length());
                    tempPath = tempPath.substring(0, tempPathBarIndex + 1) + fileNameTempPath;
                }
            }
            // Runs of two or more slashes collapse to one, so "/reports//q1" becomes
            // "/reports/q1".
            String fullPath = tempPath.replaceAll("\\/{2,}", "/");
            // The directory path may also contain placeholders; here mapping always runs with the
            // post-function flag set to true, whatever the caller passed.
            fullPath = CreateDocumentFunction.applyMappings(
                    fullPath,
                    CreateDocumentFunction.getFields(issue,
                            null,
                            fullPath,
                            xporterDocGenParameters,
                            true,
                            properties),
                    true,
                    issue,
                    xporterDocGenParameters,
                    xporterLoadResourceHandler,
                    componentContainer);
            FTPClient ftpClient = new FTPClient();
            // The local stream is opened before connecting and closed in the finally block on
            // every path after this point.
            InputStream uploadFileInputStream = new FileInputStream(new File(tempFile));
            try {
                ftpClient.connect(currentConnInfo.get("host").replace("ftp://", ""),
                        Integer.parseInt(currentConnInfo.get("port")));
                ftpClient.login(currentConnInfo.get("username"), currentConnInfo.get("password"));
                ftpClient.enterLocalPassiveMode();
                // Binary mode sends the document bytes unchanged; ASCII mode could rewrite line
                // endings and corrupt the file.
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                // For the root path no directories are walked. A failure to create them is only
                // logged, and the upload is still attempted.
                if (!"/".equals(fullPath) && !createFtpDirectories(fullPath, ftpClient)) {
                    LOGGER.error("Error creating FTP directories.");
                }
                LOGGER.info("Start uploading file");
                ftpClient.enterLocalPassiveMode();
                // The file is stored by bare name, relative to the working directory where
                // createFtpDirectories left the client, or to the login directory when the path is
                // "/".
                boolean done = ftpClient.storeFile(fileName, uploadFileInputStream);
                if (done) {
                    LOGGER.info("The file was uploaded successfully.");
                } else {
                    LOGGER.error("Error uploading file: " + ftpClient.getReplyString());
                }

            } catch (IOException ex) {
                LOGGER.error("Error uploading file: " + ex.getMessage());
            } finally {
                uploadFileInputStream.close();
                try {
                    // Logout and disconnect happen only if connect succeeded; their own IO errors
                    // are logged so they do not mask the upload result.
                    if (ftpClient.isConnected()) {
                        ftpClient.logout();
                        ftpClient.disconnect();
                    }

                } catch (IOException ex) {
                    LOGGER.error("Error disconnecting from FTP server: " + ex.getMessage());
                }
            }
        } catch (Exception e) {
            // Catches anything else, such as a missing "path" setting or a bad port number, so
            // sendFile never throws.
            LOGGER.error("ERROR", e);
        }
    }

    /**
     * Walks the path one segment at a time from the current directory, entering each folder and
     * creating it first when it cannot be entered. For "/reports/q1" the segments are "",
     * "reports" and "q1". The result of makeDirectory is not checked, so this returns false only
     * when an IOException occurs, and the client is left inside the last folder.
     */
    private boolean createFtpDirectories(String path, FTPClient ftpClient){
        String[] directories = path.split("/");
        for (String dir : directories){
            try {
                if (!ftpClient.changeWorkingDirectory(dir)) {
                    ftpClient.makeDirectory(dir);
                    ftpClient.changeWorkingDirectory(dir);
                }
            } catch (IOException e) {
                LOGGER.error("Error checking the FTP directories" + e);
                return false;
            }
        }
        return true;
    }
}
