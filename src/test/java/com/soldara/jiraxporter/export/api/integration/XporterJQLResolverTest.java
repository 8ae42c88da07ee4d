/*
 * Runs XporterJQLResolver for jdoe against the host's search. It checks that key lists follow the
 * query's ORDER BY and that count returns a number. A malformed query or a null user gives an
 * empty list rather than an exception.
 */
package com.soldara.jiraxporter.export.api.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.ClassRule;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import standin.HostRule;

/**
 * The plug-in's JQL resolution on the host's search, as templates and exports use it.
 */
public class XporterJQLResolverTest {

    @ClassRule
    public static final HostRule HOST = new HostRule();

    @Test
    public void resolvesQueriesAsTheUserMaySeeThem() {
        ApplicationUser jdoe = ComponentAccessor.getUserManager().getUserByName("jdoe");
        XporterJQLResolver resolver = new XporterJQLResolver(jdoe, null, new HashMap<String, Object>());

        assertEquals(Arrays.asList("DEMO-8", "DEMO-3", "DEMO-2", "DEMO-1"),
                resolver.getIssuesKeys("project = DEMO AND assignee = jdoe ORDER BY key DESC"));
        // DEMO-5 comes in through the labels clause of the OR, and the result is sorted ascending
        // across both projects.
        assertEquals(Arrays.asList("DEMO-1", "DEMO-5", "OPS-2"),
                resolver.getIssuesKeys("key in (DEMO-1, OPS-2) OR labels = build ORDER BY key ASC"));
        // Only the number of matches is checked, not which issues they are.
        assertEquals(2, resolver.count("project = OPS AND (priority = 2 OR status = 5) AND assignee in (jdoe, asmith)"));
        assertTrue(resolver.getIssuesKeys("project = = DEMO").isEmpty());
        assertTrue(new XporterJQLResolver(null, null, new HashMap<String, Object>()).getIssuesKeys("project = DEMO").isEmpty());
    }
}
