package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

import com.google.gson.Gson;

/**
 * Stands in for Confluence's REST API (/rest/api): the spaces and pages of PAGES, and the attachments of the pages,
 * kept as files in a folder per page and attachment (folder/pageId/attachmentId/fileName). Anyone may read; adding
 * attachments takes Basic authentication as OutsideServers.CONFLUENCE_USER/CONFLUENCE_PASSWORD and the header X-Atlassian-Token: nocheck.
 */
final class ConfluenceServlet extends HttpServlet {

    /** Space key, space name, page id and page title of each page. */
    private static final String[][] PAGES = {{"DOC", "Documentation", "98305", "Reports"},
            {"DOC", "Documentation", "98306", "Release notes"}, {"OPS", "Operations", "98307", "Runbooks"}};

    private final File folder;

    ConfluenceServlet(File folder) {
        this.folder = folder;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String header = StringUtils.defaultString(request.getHeader("Authorization"));
        boolean signedIn = header.equals("Basic " + Base64.getEncoder().encodeToString((OutsideServers.CONFLUENCE_USER + ":" + OutsideServers.CONFLUENCE_PASSWORD).getBytes(StandardCharsets.UTF_8)));
        if (!signedIn && (!header.isEmpty() || request.getMethod().equals("POST"))) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else if (request.getMethod().equals("POST") && !"nocheck".equals(request.getHeader("X-Atlassian-Token"))) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "XSRF check failed");
        } else {
            super.service(request, response);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String[] path = StringUtils.split(StringUtils.defaultString(request.getPathInfo()), '/');
        if (Arrays.equals(path, new String[] {"space"})) {
            json(response, results(Arrays.stream(PAGES).map(p -> Map.of("key", p[0], "name", p[1], "type", "global")).distinct()));
        } else if (Arrays.equals(path, new String[] {"content"})) {
            json(response, results(Arrays.stream(PAGES).filter(p -> request.getParameter("spaceKey") == null || p[0].equals(request.getParameter("spaceKey")))
                    .map(p -> Map.of("id", p[2], "type", "page", "status", "current", "title", p[3], "space", Map.of("key", p[0], "name", p[1])))));
        } else if (attachmentsPath(path)) {
            json(response, results(attachments(path[1]).filter(a -> request.getParameter("filename") == null
                    || a.getName().equals(request.getParameter("filename"))).map(a -> attachment(path[1], a))));
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /** child/attachment adds an attachment whose file name the page has not got; child/attachment/{id}/data replaces one's file. */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String[] path = StringUtils.split(StringUtils.defaultString(request.getPathInfo()), '/');
        boolean update = path.length == 6 && path[5].equals("data") && attachmentsPath(Arrays.copyOf(path, 4));
        if (!attachmentsPath(path) && !update || !ServletFileUpload.isMultipartContent(request)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try {
            FileItem file = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request).stream()
                    .filter(item -> !item.isFormField() && item.getFieldName().equals("file")).findFirst().orElse(null);
            String name = file == null ? null : FilenameUtils.getName(file.getName());
            File target;
            synchronized (this) {
                List<File> existing = attachments(path[1]).collect(Collectors.toList());
                boolean refused = update ? existing.stream().noneMatch(a -> a.getParentFile().getName().equals(path[4]))
                        : existing.stream().anyMatch(a -> a.getName().equals(name));
                if (name == null || refused) {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "no file, no such attachment or a file of that name is attached already");
                    return;
                }
                File dir = new File(folder, path[1] + "/" + (update ? path[4] : "att" + path[1] + (existing.size() + 1)));
                // An update here deletes the old file and keeps no history, while Confluence
                // stores the upload as a new version of the same attachment.
                FileUtils.deleteDirectory(dir);
                dir.mkdirs();
                target = new File(dir, name);
                file.write(target);
            }
            Map<String, Object> attachment = attachment(path[1], target);
            json(response, update ? attachment : results(Stream.of(attachment)));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Whether the path is content/{pageId}/child/attachment of a page of PAGES. */
    private static boolean attachmentsPath(String[] path) {
        return path.length == 4 && path[0].equals("content") && Arrays.stream(PAGES).anyMatch(p -> p[2].equals(path[1]))
                && path[2].equals("child") && path[3].equals("attachment");
    }

    /** The files attached to a page, oldest attachment first. */
    private Stream<File> attachments(String pageId) {
        File[] dirs = new File(folder, pageId).listFiles(File::isDirectory);
        List<File> files = new ArrayList<>();
        Arrays.stream(dirs == null ? new File[0] : dirs).sorted(Comparator.comparing(File::lastModified)).forEach(dir -> files.addAll(Arrays.asList(dir.listFiles())));
        return files.stream();
    }

    private Map<String, Object> attachment(String pageId, File file) {
        return Map.of("id", file.getParentFile().getName(), "type", "attachment", "status", "current", "title", file.getName(),
                "extensions", Map.of("fileSize", file.length(), "mediaType", StringUtils.defaultString(getServletContext().getMimeType(file.getName()),
                        "application/octet-stream")), "container", Map.of("id", pageId, "type", "page"));
    }

    private static Map<String, Object> results(Stream<? extends Map<String, ?>> results) {
        List<Map<String, ?>> list = results.collect(Collectors.toList());
        // The start and limit request parameters are ignored here, so every match comes in one
        // page whose limit equals its size, while Confluence pages its results by start and limit.
        return Map.of("results", list, "start", 0, "limit", list.size(), "size", list.size());
    }

    private static void json(HttpServletResponse response, Object json) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        new Gson().toJson(json, response.getWriter());
    }
}
