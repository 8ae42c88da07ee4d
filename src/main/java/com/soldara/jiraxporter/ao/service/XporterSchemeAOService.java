/*
 * Declares storage of schemes, each with a name, a description and a JSON config, together with
 * their links to projects. A project can have many schemes and a scheme many projects. Lookups run
 * in both directions, and there is a reverse search from a template ID to the schemes using it.
 */
package com.soldara.jiraxporter.ao.service;

import com.soldara.jiraxporter.ao.entity.XporterScheme;

import java.util.List;

public interface XporterSchemeAOService {

    public XporterScheme getByID(int id);
    public List<XporterScheme> getAll();
    public XporterScheme create(String name, String description);
    public void delete(XporterScheme xporterScheme);
    XporterScheme update(int id, String name, String description, String config);
    public Long[] getProjectsBySchemeId(int schemeId);
    public Integer[] getSchemesByProjectId(Long projectId);
    public XporterScheme[] getSchemesByTemplateId(Long templateId);
    public void addSchemeToProject(Long projectId, Integer[] schemes);
    /**
     * Same as the two-argument create, but also stores the scheme's JSON config.
     */
    public XporterScheme create(String name, String description, String config);
    public void removechemeFromProject(Long projectId, Integer schemeId);

    boolean exists(String schemeName);
}
