/*
 * Checks the development fields that XporterJIRAAPIMappingLoaderTest.map fills for an issue:
 * totals, indexed commit, file, branch and pull request values, and zeros for an issue without
 * development data.
 */
package com.soldara.jiraxporter.mapping;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

import standin.HostRule;

/**
 * Commits, branches and pull requests that the loader reads from Jira's dev-status REST (the issue's development block).
 */
public class DevelopmentInformationTest {

	@ClassRule
	public static final HostRule HOST = new HostRule();

	@Test
	public void mapsTheIssuesDevelopmentAndZeroWithoutIt() {
		Map<String, Object> map = XporterJIRAAPIMappingLoaderTest.map("DEMO-1", new HashMap<>(), "Commits", "Branches", "PullRequests",
				"Commits[1].Message", "Commits[0].Files[1].Path", "Branches[0].RepositoryName", "PullRequests[0].Status",
				"PullRequests[0].CommentsCount");
		// List equality also compares the boxed types: the three totals are Long, while
		// CommitsCount is an Integer.
		assertEquals(List.of(2L, 1L, 1L, 2), List.of(map.get("Commits"), map.get("Branches"), map.get("PullRequests"), map.get("CommitsCount")));
		assertEquals("DEMO-1 field mapping", map.get("Commits[1].Message"));
		assertEquals("pom.xml", map.get("Commits[0].Files[1].Path"));
		assertEquals("xporter", map.get("Branches[0].RepositoryName"));
		assertEquals("OPEN", map.get("PullRequests[0].Status"));
		// The comment count comes back as text, not as a number.
		assertEquals("3", map.get("PullRequests[0].CommentsCount"));
		Map<String, Object> none = XporterJIRAAPIMappingLoaderTest.map("DEMO-6", new HashMap<>(), "Commits", "Branches", "PullRequests");
		// DEMO-6 has no development data, so each total is 0L rather than missing.
		assertEquals(List.of(0L, 0L, 0L), List.of(none.get("Commits"), none.get("Branches"), none.get("PullRequests")));
	}
}
