package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stands in for the template store's REST service (/JiraXporterStore): the catalogue, section and template files of
 * stubs/data/store (classpath /data/store), held in memory; downloads are counted.
 */
final class StoreServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(StoreServlet.class);
    private static final String DATA = "/data/store/";

    private final JsonObject catalogue;

    /** Reads the catalogue and gives each template its URL and each file its download URL under the store's base URL. */
    StoreServlet(String baseUrl) throws IOException {
        try (Reader in = new InputStreamReader(StoreServlet.class.getResourceAsStream(DATA + "catalogue.json"), StandardCharsets.UTF_8)) {
            catalogue = JsonParser.parseReader(in).getAsJsonObject();
        }
        templates().forEach(template -> {
            template.addProperty("self", baseUrl + "/template/" + template.get("id").getAsLong());
            files(template).forEach(file -> file.addProperty("downloadUrl", baseUrl + "/files/" + file.get("fileName").getAsString()));
        });
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = StringUtils.defaultString(request.getPathInfo());
        String last = StringUtils.substringAfterLast(path, "/");
        if (path.startsWith("/files/") && templates().flatMap(StoreServlet::files).anyMatch(f -> f.get("fileName").getAsString().equals(last))) {
            response.setContentType(getServletContext().getMimeType(last));
            try (InputStream in = StoreServlet.class.getResourceAsStream(DATA + "files/" + last)) {
                IOUtils.copy(in, response.getOutputStream());
            }
        } else if (path.equals("/configuration/section")) {
            json(response, catalogue.get("section"));
        } else if (path.equals("/template/types")) {
            json(response, templates().map(t -> t.get("type")));
        } else if (path.startsWith("/template/types/")) {
            json(response, templates().filter(t -> t.get("type").getAsString().equalsIgnoreCase(last)));
        } else if (path.equals("/template/categories") || path.equals("/template/scopes")) {
            json(response, templates().flatMap(t -> t.getAsJsonArray(last).asList().stream()));
        } else if (path.matches("/template/\\d+") && template(last) != null) {
            json(response, template(last));
        } else if (path.equals("/template/") || path.equals("/template")) {
            json(response, templates().filter(t -> matches(t, request.getParameterMap())));
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /** template/download counts a download of a template (201); template/jiraServer takes a Jira server's facts (201). */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = StringUtils.defaultString(request.getPathInfo());
        JsonObject body = JsonParser.parseReader(request.getReader()).getAsJsonObject();
        if (path.equals("/template/download") && body.has("template") && template(body.get("template").getAsString()) != null) {
            JsonObject template = template(body.get("template").getAsString());
            synchronized (this) {
                template.addProperty("downloadsCount", template.get("downloadsCount").getAsLong() + 1);
            }
            LOGGER.info("template " + template.get("id") + " downloaded by Jira server " + body.get("jiraServer"));
            response.setStatus(HttpServletResponse.SC_CREATED);
        } else if (path.equals("/template/jiraServer") && body.has("serverId")) {
            LOGGER.info("Jira server " + body.get("serverId") + " at " + body.get("baseUrl") + " registered");
            response.setStatus(HttpServletResponse.SC_CREATED);
        } else {
            response.sendError(path.startsWith("/template/") ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private Stream<JsonObject> templates() {
        return catalogue.getAsJsonArray("templates").asList().stream().map(JsonElement::getAsJsonObject);
    }

    private static Stream<JsonObject> files(JsonObject template) {
        return template.getAsJsonArray("files").asList().stream().map(JsonElement::getAsJsonObject);
    }

    private JsonObject template(String id) {
        return templates().filter(t -> t.get("id").getAsString().equals(id)).findFirst().orElse(null);
    }

    /**
     * Whether a template passes the catalogue query: each parameter named as one of its members must be contained in
     * that member's text (any case) or, for objects and lists of objects (vendor, categories, scopes), equal an id.
     */
    private static boolean matches(JsonObject template, Map<String, String[]> query) {
        return query.entrySet().stream().allMatch(parameter -> {
            JsonElement member = template.get(parameter.getKey());
            String value = parameter.getValue()[0];
            Stream<JsonElement> values = member == null ? Stream.empty() : member.isJsonArray() ? member.getAsJsonArray().asList().stream() : Stream.of(member);
            return member == null || values.anyMatch(v -> v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString().equals(value)
                    : StringUtils.containsIgnoreCase(v.getAsString(), value));
        });
    }

    private static void json(HttpServletResponse response, Stream<? extends JsonElement> elements) throws IOException {
        JsonArray array = new JsonArray();
        elements.distinct().forEach(array::add);
        json(response, array);
    }

    private static void json(HttpServletResponse response, JsonElement json) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        new Gson().toJson(json, response.getWriter());
    }
}
