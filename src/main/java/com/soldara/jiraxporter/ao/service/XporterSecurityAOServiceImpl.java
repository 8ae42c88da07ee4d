/*
 * Stores key-pair and credential records as XporterSecurity rows through Active Objects. create
 * turns both key byte arrays into JSON text with Gson, puts every value under its column name in a
 * map, then creates, saves and flushes the row. update loads a row by id and rewrites only the
 * username and password. getAll and delete pass straight through to the ActiveObjects instance
 * given to the constructor.
 */
package com.soldara.jiraxporter.ao.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soldara.jiraxporter.ao.entity.XporterSecurity;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class XporterSecurityAOServiceImpl implements XporterSecurityAOService {
    private static final Logger LOGGER = Logger.getLogger(XporterSecurityAOServiceImpl.class);
    private final ActiveObjects ao;

    public XporterSecurityAOServiceImpl(ActiveObjects ao) {
        // checkNotNull throws a NullPointerException here when no ActiveObjects is given, so later
        // calls never see a null ao.
        this.ao = Preconditions.checkNotNull(ao);
    }

    @Override
    public List<XporterSecurity> getAll() {
        return Lists.newArrayList(ao.find(XporterSecurity.class));
    }

	@Override
	public XporterSecurity create(String algorithm, byte[] publicKey, byte[] privateKey, String ciphertrans, String charSet,  Integer keysize, String username, String password){
		Gson gson = new GsonBuilder().create();
		// Gson writes a byte array as a JSON array of its signed numbers, so a key of bytes 1, -2,
		// 3 is stored as the text [1,-2,3] and must be parsed back the same way.
		String publicKeyAsString = gson.toJson(publicKey);
		String privateKeyAsString = gson.toJson(privateKey);
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("ALGORITHM_KEY", algorithm);
		map.put("PUBLIC_KEY_VALUE", publicKeyAsString);
		map.put("PRIVATE_KEY_VALUE", privateKeyAsString);
		map.put("USERNAME_VALUE", username);
		map.put("PASSWORD_VALUE", password);
		map.put("CIPHERTRANS_VALUE", ciphertrans);
		map.put("CHARSET_VALUE", charSet);
		map.put("KEYSIZE_VALUE", keysize);
		// The map keys are the entity's column names; save and flushAll then push the new row to
		// the database before it is returned.
		XporterSecurity xporterSecurity = ao.create(XporterSecurity.class, map);
		xporterSecurity.save();
		ao.flushAll();
		return xporterSecurity;

	}

	@Override
	public void delete(XporterSecurity xporterSecurity){
		ao.delete(xporterSecurity);
	}

	@Override
	public XporterSecurity update(Integer id, String userName, String password){
	    XporterSecurity xporterSecurity = ao.get(XporterSecurity.class, id);
		// An unknown id returns null and writes nothing.
		if (xporterSecurity == null) return xporterSecurity;
		xporterSecurity.setUsernameValue(userName);
    	xporterSecurity.setPasswordValue(password);
    	xporterSecurity.save();
		ao.flushAll();
	    return xporterSecurity;
	}

}
