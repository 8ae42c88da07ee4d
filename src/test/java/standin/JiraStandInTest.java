/*
 * Checks that the started host exposes the settings service and answers a REST call, and that a
 * setting stored through that service is read back after the host restarts on the same jira.home.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.ClassRule;
import org.junit.Test;

import com.soldara.jiraxporter.ao.service.XporterSettingsAOService;

/**
 * The start of the stand-in host: its components and REST resources, and the settings store kept across restarts.
 */
public class JiraStandInTest {

    @ClassRule
    public static final HostRule HOST = new HostRule();

    @Test
    public void hostStartsAndKeepsSettingsAcrossRestarts() throws Exception {
        XporterSettingsAOService settings = HOST.host().getComponent(XporterSettingsAOService.class);
        assertNotNull(settings);
        HOST.rest("GET", "/outputformatconfig", null, 200);
        settings.create("DEFAULT_SERVER", "2");
        HOST.restart();
        // The component is fetched again because restart() replaced the host instance.
        assertEquals("2", HOST.host().getComponent(XporterSettingsAOService.class).getByKey("DEFAULT_SERVER").getSettingValue());
    }
}
