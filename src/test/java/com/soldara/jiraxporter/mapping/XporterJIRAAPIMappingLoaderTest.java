/*
 * Calls XporterJIRAAPIMappingLoader for one issue at a time and checks what it puts into the field
 * map that templates read. The checks cover issue and custom fields, indexed list entries with
 * their Last aliases, the Xray loader chosen by the installed Xray version, and activity, Tempo,
 * Insight, SLA, sprint and epic values. DevelopmentInformationTest reuses the map helper. Plugin
 * versions added to the plugin accessor stay installed for later tests, so the Xray test puts the
 * newest one back in a finally block.
 */
package com.soldara.jiraxporter.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.Plugin;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.XporterExecutionContext;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;
import com.soldara.jiraxporter.utils.XrayIssueMappingLoaderLookup;

import standin.HostRule;

/**
 * The field map that templates read, as the plug-in's loader builds it on the started host from the data file.
 */
public class XporterJIRAAPIMappingLoaderTest {

	@ClassRule
	public static final HostRule HOST = new HostRule();

	/** The map of one issue as the export of a single issue asks it of the loader, for admin over HTTP Basic. */
	static Map<String, Object> map(String key, Map<String, Object> properties, String... fields) {
		// The loader runs in SINGLE_ISSUE context for admin, and the first map under that key is
		// returned. The requested fields are copied into a modifiable list, and the properties
		// map, for example holding a Tempo token, is handed to the loader as given.
		XporterDocGenParameters params = new XporterDocGenParameters(key, "t.docx", "docx", false, "", "", "", new ArrayList<>(), "false",
				false, "out", null);
		// The Basic authorization header is set on the parameters for the loader's REST reads.
		params.setRequestAuthorization("Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()));
		XporterJIRAAPIMappingLoader loader = new XporterJIRAAPIMappingLoader(ComponentAccessor.getUserManager().getUserByName("admin"),
				params, properties, ProcessParameters.create(XporterExecutionContext.SINGLE_ISSUE, null));
		return loader.loadMapping(List.of(key), new ArrayList<>(Arrays.asList(fields))).get("SINGLE_ISSUE").get(0);
	}

	@Test
	public void mapsAnIssueWithItsPartsAndCustomFields() {
		Map<String, Object> map = map("DEMO-1", new HashMap<>(), "Key", "Summary", "Comments[0].Body", "Worklogs[1].Comment",
				"Links[0].Key", "Subtasks[0].Key", "Story Points", "Reviewer", "Browsers", "Location");
		assertEquals("DEMO-1", map.get("Key"));
		assertEquals("Export issues to Word", map.get("Summary"));
		assertEquals("Started on the template engine.", map.get("Comments[0].Body"));
		assertEquals("Field mapping.", map.get("Worklogs[1].Comment"));
		assertEquals("DEMO-2", map.get("Links[0].Key"));
		assertEquals("DEMO-3", map.get("Subtasks[0].Key"));
		// Story Points comes back as a Double, so 5.0 is expected and not 5.
		assertEquals(5.0, map.get("Story Points"));
		assertEquals("asmith", map.get("Reviewer"));
		assertEquals("Chrome, Firefox", map.get("Browsers"));
		assertEquals("Europe - Lisbon", map.get("Location"));
		assertTrue(map.get("AttachmentsResources").toString().contains("\"name\":\"diagram.png\""));
		// An unknown key yields a map whose Key is the empty string.
		assertEquals("", map("DEMO-99", new HashMap<>(), "Key").get("Key"));
	}

	/** Last is the last entry that was listed, where some entries are left out or the lists are several. */
	@Test
	public void lastEntriesAreTheLastListed() {
		// Only index 0 is requested, yet the loader also fills Last entries, including fields that
		// were not asked for, such as Links[Last].Summary.
		Map<String, Object> map = map("DEMO-1", new HashMap<>(), "Comments[0].Body", "Images[0].ID", "StatusTransitions[0].NewStatus", "Links[0].Key");
		assertEquals("Started on the template engine.", map.get("Comments[Last].Body"));
		assertEquals("10001", String.valueOf(map.get("Images[Last].ID")));
		assertEquals("In Progress", map.get("StatusTransitions[Last].NewStatus"));
		assertEquals("Export design", map.get("Links[Last].Summary"));
	}

	@Test
	public void xrayLoaderFollowsTheInstalledVersion() {
		String[][] versions = {{"1.12.0", "XrayIssueMappingLoaderV1"}, {"2.1.0", "XrayIssueMappingLoaderV2"}, {"2.2.3", "XrayIssueMappingLoaderV22"}};
		try {
			for (String[] version : versions) {
				// Adding a plugin under the same key replaces the installed version, so each
				// lookup sees only that version and picks its loader class from it.
				ComponentAccessor.getPluginAccessor().addPlugin(new Plugin("com.soldara.plugins.xray", version[0]));
				assertEquals(version[1], XrayIssueMappingLoaderLookup.lookup().getClass().getSimpleName());
			}
			// A version lower than every listed one yields no loader.
			ComponentAccessor.getPluginAccessor().addPlugin(new Plugin("com.soldara.plugins.xray", "1.10.0"));
			assertNull(XrayIssueMappingLoaderLookup.lookup());
		} finally {
			// The newest version is restored so that later maps use the V22 loader.
			ComponentAccessor.getPluginAccessor().addPlugin(new Plugin("com.soldara.plugins.xray", "2.2.3"));
		}
		Map<String, Object> execution = map("OPS-8", new HashMap<>(), "TestRuns[0].Key", "TestRunsCount");
		// OPS-8 has two test runs, the first of them failing; the PASS entry comes back as text.
		assertEquals(2, execution.get("TestRunsCount"));
		assertEquals("FAIL", execution.get("TestRuns[0].Execution Status"));
		assertEquals("50.0", execution.get("PASS"));
		assertEquals("PASS", map("OPS-9", new HashMap<>(), "Tests[0].Key").get("Tests[0].Latest Status"));
		Map<String, Object> test = map("OPS-6", new HashMap<>(), "TestSteps[1].Step", "PreConditions[0].Key", "TestPlans[0].Key");
		assertEquals("Export to Word", test.get("TestSteps[1].Step"));
		assertEquals("OPS-10", test.get("PreConditions[0].Key"));
		assertEquals("OPS-9", test.get("TestPlans[0].Key"));
	}

	@Test
	public void activityAndTempoBilledHoursComeFromJirasRest() {
		Map<String, Object> properties = new HashMap<>();
		properties.put("tempo.api.token", "tempo-token");
		Map<String, Object> map = map("OPS-1", properties, "ActivityEntries[0].Title", "Worklogs[0].BilledHours");
		// ActivityEntriesCount is an Integer and BilledHours a Long. With a wrong Tempo token,
		// billed hours fall to 0 instead of the call failing.
		assertEquals(4, map.get("ActivityEntriesCount"));
		assertEquals("Anna Smith commented on OPS-1 - Provision the export server", map.get("ActivityEntries[0].Title"));
		assertEquals(14400L, map.get("Worklogs[0].BilledHours"));
		properties.put("tempo.api.token", "wrong");
		assertEquals(0L, map("OPS-1", properties, "Worklogs[0].BilledHours").get("Worklogs[0].BilledHours"));
	}

	@Test
	public void mapsInsightSlaSprintAndEpicValues() {
		Map<String, Object> map = map("OPS-5", new HashMap<>(), "Laptop", "Servers", "Time to resolution", "Sprint", "Sprints[0]",
				"Epic Link.Summary");
		// Laptop.Status and ServersCount are derived keys that were never requested, and the SLA
		// value comes back as a numeric string.
		assertEquals("LAP-001", map.get("Laptop"));
		assertEquals("In Service", map.get("Laptop.Status"));
		assertEquals("LAP-001", map.get("Servers[0].Admin Laptop"));
		assertEquals(2, map.get("ServersCount"));
		assertEquals("14400000", map.get("Time to resolution"));
		assertEquals("Sprint 2", map.get("Sprint"));
		assertEquals("sprint 1", map.get("Sprints[0]"));
		assertEquals("Provision the export server", map.get("Epic Link.Summary"));
	}
}
