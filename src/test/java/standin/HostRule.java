/*
 * Runs one JiraStandIn host per test class as a JUnit rule: before() makes a temporary jira.home,
 * lets a subclass seed it, picks a free port and starts the host, and after() stops it. Tests
 * reach the host over HTTP through send(). bytes(), call() and rest() wrap send() in turn, adding
 * a status check, UTF-8 decoding, and the plug-in's REST prefix with the admin user. Each user's
 * session cookie is kept in the rule and sent again on that user's later calls.
 */
package standin;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.rules.ExternalResource;

/**
 * Test helper: the stand-in host started in-process on a free port with a new jira.home, and HTTP calls to it.
 */
public class HostRule extends ExternalResource {

    public static final String FORM = "application/x-www-form-urlencoded";

    /**
     * Session cookie (name=value only) per user name, with the null key for anonymous calls;
     * send() fills it from Set-Cookie and nothing clears it, so it outlives restart().
     */
    private final Map<String, String> sessions = new HashMap<>();
    private File home;
    private JiraStandIn host;

    public JiraStandIn host() {
        return host;
    }

    public File home() {
        return home;
    }

    /** Puts data into the new jira.home before the host first starts there; nothing by default. */
    protected void seed(File home) throws Exception {
    }

    @Override
    protected void before() throws Throwable {
        home = Files.createTempDirectory("jira-home").toFile();
        seed(home);
        // Port 0 lets the OS choose a free port; the socket closes at the end of the try so the
        // host can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            host = new JiraStandIn(home, socket.getLocalPort());
        }
        host.start();
    }

    /** Stops the host and starts it again on the same jira.home and port. */
    public void restart() throws Exception {
        host.stop();
        // A new instance on the old port keeps getBaseUrl() and the stored cookies aimed at the
        // same address and the same home directory.
        host = new JiraStandIn(home, host.getPort());
        host.start();
    }

    @Override
    protected void after() {
        try {
            host.stop();
        } catch (Exception e) {
            // after() may not throw checked exceptions, so a failed stop is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends the request, with the body of that type if there is one, as the user whose password is his name (null: anonymous)
     * in his session of the earlier calls; redirects are not followed. Answers the connection, its response not yet read.
     */
    public HttpURLConnection send(String method, String path, String user, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(host.getBaseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        if (user != null) {
            // Credentials are user:user, e.g. admin sends admin:admin in Base64.
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        if (sessions.containsKey(user)) {
            connection.setRequestProperty("Cookie", sessions.get(user));
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.getOutputStream().write(body);
        }
        // Reading a header makes HttpURLConnection send the request and read the status and
        // headers, so the host has already handled the call here; only the part before the first
        // ';' is kept, replacing that user's earlier cookie.
        String cookie = connection.getHeaderField("Set-Cookie");
        if (cookie != null) {
            sessions.put(user, cookie.split(";")[0]);
        }
        return connection;
    }

    /** Sends the request as {@link #send} does, checks the status and answers the body's bytes. */
    public byte[] bytes(String method, String path, String user, String contentType, byte[] body, int status) throws IOException {
        HttpURLConnection connection = send(method, path, user, contentType, body);
        assertEquals(method + " " + path, status, connection.getResponseCode());
        // getInputStream throws for 4xx/5xx codes, so error bodies come from getErrorStream, which
        // may be null when there is no body; null gives an empty array.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in == null ? new byte[0] : in.readAllBytes();
        }
    }

    /** Sends the request as {@link #send} does, checks the status and answers the body as text. */
    public String call(String method, String path, String user, String contentType, byte[] body, int status) throws IOException {
        return new String(bytes(method, path, user, contentType, body, status), StandardCharsets.UTF_8);
    }

    /** A call as admin to the plug-in's REST resources, with the JSON body if there is one. */
    public String rest(String method, String path, String json, int status) throws IOException {
        // A null JSON leaves the body null, so send() sets no Content-Type; e.g. /templates
        // becomes /rest/jiraxporter/1.0/templates.
        return call(method, "/rest/jiraxporter/1.0" + path, "admin", "application/json", json == null ? null : json.getBytes(StandardCharsets.UTF_8), status);
    }
}
