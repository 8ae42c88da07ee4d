package com.soldara.jiraxporter.ao.service;

import com.soldara.jiraxporter.ao.entity.XporterSecurity;

import java.util.List;

/**
 * Persistence operations for security records, which hold key material and the algorithm names
 * used with it.
 */
public interface XporterSecurityAOService {

    public List<XporterSecurity> getAll();
    public XporterSecurity create(String algorithm, byte[] publicKey, byte[] privateKey, String ciphertrans, String charSet, Integer keysize, String username, String password);
    /**
     * update takes only the username and password, so key material cannot be changed through this
     * method.
     */
    public XporterSecurity update(Integer id, String userName, String password);
    public void delete(XporterSecurity xporterSecurity);
}
