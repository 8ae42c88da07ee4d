/*
 * Switches off ENABLE_ALL_PROJECTS_AND_USERS so that export rights come from schemes, then links
 * two schemes to one project. One scheme grants by project role and the other by the developers
 * group, and both carry a single issue type mapping "1". hasPermissionToExport is then asked per
 * user and issue.
 */
package com.soldara.jiraxporter.manager.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.google.gson.Gson;
import com.soldara.jiraxporter.ao.service.XporterSchemeAOService;
import com.soldara.jiraxporter.ao.service.XporterSettingsAOService;
import com.soldara.jiraxporter.json.config.IssueTypeMapping;
import com.soldara.jiraxporter.json.config.SchemeConfig;
import com.soldara.jiraxporter.manager.PermissionManager;

import standin.HostRule;

/**
 * Export permission through the schemes linked to a project.
 */
public class XporterPermissionManagerImplTest {

    @ClassRule
    public static final HostRule HOST = new HostRule();

    @Test
    public void schemesGrantExportByRoleOrGroup() {
        XporterSettingsAOService settings = HOST.host().getComponent(XporterSettingsAOService.class);
        // The setting is changed through its row id and is not restored afterwards, so later tests
        // on the same host see it switched off.
        settings.update(settings.getByKey("ENABLE_ALL_PROJECTS_AND_USERS").getID(), null, "false");
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(ComponentAccessor.getUserManager().getUserByName("admin"));
        XporterSchemeAOService schemes = HOST.host().getComponent(XporterSchemeAOService.class);
        // One mapping for issue type "1", given an empty Integer array.
        IssueTypeMapping[] bugs = {new IssueTypeMapping("1", new Integer[0])};
        int byRole = schemes.create("By role", "", new Gson().toJson(new SchemeConfig(new Long[] {10101L}, new String[0], bugs))).getID();
        int byGroup = schemes.create("By group", "", new Gson().toJson(new SchemeConfig(new Long[0], new String[] {"developers"}, bugs))).getID();
        schemes.addSchemeToProject(10000L, new Integer[] {byRole, byGroup});
        PermissionManager permissions = HOST.host().getComponent(PermissionManager.class);
        Issue demoBug = ComponentAccessor.getIssueManager().getIssueObject("DEMO-2");

        // asmith and jdoe may each export DEMO-2 through one scheme or the other, while admin
        // matches neither scheme.
        assertTrue(permissions.hasPermissionToExport("asmith", demoBug));
        assertTrue(permissions.hasPermissionToExport("jdoe", demoBug));
        assertFalse(permissions.hasPermissionToExport("admin", demoBug));
        // jdoe is refused DEMO-3 and OPS-2, although the same user may export DEMO-2.
        assertFalse(permissions.hasPermissionToExport("jdoe", ComponentAccessor.getIssueManager().getIssueObject("DEMO-3")));
        assertFalse(permissions.hasPermissionToExport("jdoe", ComponentAccessor.getIssueManager().getIssueObject("OPS-2")));
    }
}
