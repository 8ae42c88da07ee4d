package standin;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;

/**
 * Test helper: the stand-in host started in-process on a free port with a new jira.home.
 */
public class HostRule extends ExternalResource {

    private JiraStandIn host;

    public JiraStandIn host() {
        return host;
    }

    @Override
    protected void before() throws Throwable {
        File home = Files.createTempDirectory("jira-home").toFile();
        try (ServerSocket socket = new ServerSocket(0)) {
            host = new JiraStandIn(home, socket.getLocalPort());
        }
        host.start();
    }

    @Override
    protected void after() {
        try {
            host.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
