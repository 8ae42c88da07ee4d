package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

import com.soldara.jiraxporter.ao.entity.XporterSetting;
import com.soldara.jiraxporter.ao.service.XporterSettingsAOService;

/**
 * The start of the stand-in host and the settings store it creates.
 */
public class JiraStandInTest {

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void hostStartsAndKeepsSettingsAcrossRestarts() throws Exception {
        File home = Files.createTempDirectory("jira-home").toFile();
        JiraStandIn host = new JiraStandIn(home, freePort());
        host.start();
        XporterSettingsAOService settings = host.getComponent(XporterSettingsAOService.class);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(host.getBaseUrl() + "/").openConnection();
            assertNotNull(connection.getResponseCode());

            XporterSetting created = settings.create("DEFAULT_SERVER", "1");
            assertEquals("1", settings.getByKey("DEFAULT_SERVER").getSettingValue());
            settings.update(created.getID(), "ignored", "2");
            assertEquals("2", settings.getByKey("DEFAULT_SERVER").getSettingValue());
            try {
                settings.create("DEFAULT_SERVER", "30");
                fail("a second setting with the same key is refused");
            } catch (RuntimeException expected) {
                assertEquals(1, settings.getAll().stream().filter(s -> s.getSettingKey().equals("DEFAULT_SERVER")).count());
            }
            settings.create("EXPORT_ATTACHMENTS", "true");
            settings.delete(settings.getByKey("EXPORT_ATTACHMENTS"));
            assertNull(settings.getByKey("EXPORT_ATTACHMENTS"));
        } finally {
            host.stop();
        }
        JiraStandIn again = new JiraStandIn(home, freePort());
        again.start();
        try {
            assertEquals("2", again.getComponent(XporterSettingsAOService.class).getByKey("DEFAULT_SERVER").getSettingValue());
        } finally {
            again.stop();
        }
    }
}
