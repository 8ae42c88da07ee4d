/*
 * Persists schemes and project-scheme links through Active Objects. XporterScheme rows hold a
 * name, a description and a JSON config. XporterProject rows pair a project ID with a scheme ID,
 * forming a many-to-many mapping queried from either side. Deleting a scheme also removes its
 * project links. getSchemesByTemplateId parses each scheme's config with Gson to find the schemes
 * whose issue-type mappings list a given template.
 */
package com.soldara.jiraxporter.ao.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.soldara.jiraxporter.ao.entity.XporterProject;
import com.soldara.jiraxporter.ao.entity.XporterScheme;
import com.soldara.jiraxporter.json.config.IssueTypeMapping;
import com.soldara.jiraxporter.json.config.SchemeConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

public class XporterSchemeAOServiceImpl implements XporterSchemeAOService {

    private final ActiveObjects ao;
    private final UserManager userManager;

    public XporterSchemeAOServiceImpl(ActiveObjects ao, UserManager userManager) {
        this.ao = Preconditions.checkNotNull(ao);
        this.userManager = Preconditions.checkNotNull(userManager);
    }

    @Override
    public List<XporterScheme> getAll() {
        // The query orders by NAME, and CustomComparator then re-sorts ignoring case.
        // Collections.sort is stable, so names equal ignoring case keep the query order.
        ArrayList<XporterScheme> schemes = Lists.newArrayList(ao.find(XporterScheme.class, Query.select().order("NAME ASC")));
        Collections.sort(schemes, new CustomComparator());
        return  schemes;
    }

    @Override
    public XporterScheme create(String name, String description) {

        // This overload leaves CONFIG unset. A scheme created this way is skipped by
        // getSchemesByTemplateId until a config is stored.
        final Map<String, Object> map = new HashMap<>();
        map.put("NAME", name);
        map.put("DESCRIPTION", description);
        map.put("CREATION_DATE", Calendar.getInstance().getTime());
        // The remote username is null when no user session is active, and it is stored as given.
        map.put("USERNAME", userManager.getRemoteUsername());
        map.put("LAST_UPDATE_DATE", Calendar.getInstance().getTime());
        final XporterScheme template = ao.create(XporterScheme.class, map);
        template.save();
        ao.flushAll();

        return template;
    }

    @Override
    public XporterScheme create(String name, String description, String config) {

        final Map<String, Object> map = new HashMap<>();
        map.put("NAME", name);
        map.put("DESCRIPTION", description);
        map.put("CONFIG", config);
        map.put("CREATION_DATE", Calendar.getInstance().getTime());
        map.put("USERNAME", userManager.getRemoteUsername());
        map.put("LAST_UPDATE_DATE", Calendar.getInstance().getTime());
        final XporterScheme template = ao.create(XporterScheme.class, map);
        template.save();
        ao.flushAll();

        return template;
    }

    @Override
    public XporterScheme update(int id, String name, String description, String config) {
        // An unknown id returns null without changing anything.
        XporterScheme scheme = ao.get(XporterScheme.class, id);
        if (scheme == null) return scheme;
        // Description and config are replaced even when null. The creation date and the username
        // recorded at creation stay as they were.
        scheme.setDescription(description);
        scheme.setConfig(config);
        // The name is assigned only when it differs from the stored one.
        if (!scheme.getName().equals(name)) {
            scheme.setName(name);
        }
        scheme.setLastUpdateDate(Calendar.getInstance().getTime());
        scheme.save();
        ao.flushAll();

        return scheme;
    }

    @Override
    public void delete(XporterScheme xporterScheme) {
        // The scheme row is deleted first, then its ID is read to remove every project link that
        // points at it.
        ao.delete(xporterScheme);
        deleteProjectsMappingBySchemeId(xporterScheme.getID());
    }

    @Override
    public XporterScheme getByID(int id) {
        return ao.get(XporterScheme.class, id);
    }


    @Override
    public Long[] getProjectsBySchemeId(int schemeId) {
        // Each link row with this scheme ID yields one project ID, so a pair stored twice appears
        // twice. The method returns an empty array, never null, when no links exist.
        final XporterProject[] xporterProjectTemplates = ao.find(XporterProject.class, Query.select().where("SCHEME_ID = ? ", schemeId));

        if ( xporterProjectTemplates != null && xporterProjectTemplates.length > 0) {
            Long result[] = new Long[xporterProjectTemplates.length];
            for (int i=0; i<xporterProjectTemplates.length; i++){
                result[i] = xporterProjectTemplates[i].getProjectId();
            }
            return result;
        }
        return new Long[0];
    }

    @Override
    public Integer[] getSchemesByProjectId(Long projectId) {
        // Mirror of getProjectsBySchemeId. It yields one scheme ID per link row of the project, or
        // an empty array.
        final XporterProject[] xporterProjectTemplates = ao.find(XporterProject.class, Query.select().where("PROJECT_ID = ? ", projectId));

        if ( xporterProjectTemplates != null && xporterProjectTemplates.length > 0) {
            Integer result[] = new Integer[xporterProjectTemplates.length];
            for (int i=0; i<xporterProjectTemplates.length; i++){
                result[i] = xporterProjectTemplates[i].getSchemeId();
            }
            return result;
        }
        return new Integer[0];
    }

    @Override
    public XporterScheme[] getSchemesByTemplateId(Long templateId) {
        // Builds on getAll, so matching schemes are returned in its case-insensitive name order.
        List<XporterScheme> xporterSchemes = getAll();

        ArrayList<XporterScheme> result = new ArrayList<>();

        if( xporterSchemes != null && xporterSchemes.size()>0){
            for (int i=0; i<xporterSchemes.size(); i++){
                Gson gson = new Gson();
                // Gson returns null for a null or empty config, and such a scheme is skipped, as is
                // one with no issue types yet.
                SchemeConfig schemeConfig = gson.fromJson(xporterSchemes.get(i).getConfig(), SchemeConfig.class);
                if(null != schemeConfig && null != schemeConfig.getIssueTypes()) {
                    for (IssueTypeMapping issueTypeMap : schemeConfig.getIssueTypes()) {
                        // The Long template ID is narrowed with intValue before comparing with the
                        // stored Integer IDs. For example, 7L matches an issue type whose
                        // templates include 7.
                        List<Integer> templatesInScheme = new ArrayList<>(Arrays.asList(issueTypeMap.getTemplates()));
                        if (templatesInScheme.contains(templateId.intValue())) {
                            result.add(xporterSchemes.get(i));
                            // Stops at the first matching issue type, so a scheme appears once
                            // even when several of its issue types use the template.
                            break;
                        }
                    }
                }
            }
        }
        return result.toArray(new XporterScheme[result.size()]);
    }

    @Override
    public void addSchemeToProject(Long projectId, Integer[] schemes) {
        // Existing links are not checked, so each array entry adds one new row. Passing an ID that
        // is already linked, or the same ID twice, stores duplicate pairs, and an empty array adds
        // nothing.
        final XporterProject[] xporterProject = ao.find(XporterProject.class, Query.select().where("PROJECT_ID = ?", projectId));

        for(int i = 0; i < schemes.length; i++) {
            final Map<String, Object> map = new HashMap<String, Object>();
            map.put("PROJECT_ID", projectId);
            map.put("SCHEME_ID", schemes[i]);
            final XporterProject template = ao.create(XporterProject.class, map);
            template.save();
        }
        ao.flushAll();
    }

    @Override
    public void removechemeFromProject(Long projectId, Integer schemeId) {
        // Every link of the project whose scheme ID matches is deleted, duplicates included.
        final XporterProject[] xporterProjectTemplates = ao.find(XporterProject.class, Query.select().where("PROJECT_ID = ?", projectId));
        for (int i=0; i<xporterProjectTemplates.length; i++){
            if (schemeId.intValue() == xporterProjectTemplates[i].getSchemeId()) {
                ao.delete(xporterProjectTemplates[i]);
            }
        }
        ao.flushAll();
    }

    private void deleteProjectsMappingBySchemeId(int schemeId) {
        // Called only from delete, so the links of a removed scheme do not remain.
        final XporterProject[] xporterProjectSchemes = ao.find(XporterProject.class, Query.select().where("SCHEME_ID = ? ", schemeId));

        if ( xporterProjectSchemes != null && xporterProjectSchemes.length > 0) {
            for (int i=0; i<xporterProjectSchemes.length; i++){
                ao.delete(xporterProjectSchemes[i]);
            }
        }
    }

    @Override
    public boolean exists(String schemeName) {
        // Reports whether any scheme already uses this exact name.
        final XporterScheme[] schemes = ao.find(XporterScheme.class, Query.select().where("NAME = ?", schemeName));
        if (schemes != null && schemes.length > 0) {
            return true;
        }
        return false;
    }

    public class CustomComparator implements Comparator<XporterScheme> {
        @Override
        public int compare(XporterScheme o1, XporterScheme o2) {
            // Compares lowercase names, which gives getAll and getSchemesByTemplateId their
            // case-insensitive order.
            return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
        }
    }

}
