package com.soldara.jiraxporter.ao.service;

import com.soldara.jiraxporter.ao.entity.XporterSecurity;

import java.util.List;

/**
 * Persistence operations for security records, which hold key material and the algorithm names
 * used with it.
 */
public interface XporterSecurityAOService {

    public List<XporterSecurity> getAll();
    public XporterSecurity create(String name, byte[] secretKey, byte[] iv, String iss, String description, Integer version, String symmetricAlgorithm, String hashAlgorithm);
    /**
     * update takes only name and description, so key material cannot be changed through this
     * method.
     */
    public XporterSecurity update(Integer id, String name, String description);
    public void delete(XporterSecurity xporterSecurity);
}
