/*
 * Upgrade task for model version 1 that moves every row of the version-1 security table into the
 * backup table. It first migrates both entity schemas and then reads all security rows. For each
 * row it turns the public and private key bytes into JSON text with Gson, puts the remaining
 * fields into a map keyed by column name, creates and saves a backup row, and deletes the source
 * row.
 */
package com.soldara.jiraxporter.ao.upgrade.v1;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soldara.jiraxporter.ao.entity.XporterSecurityBackup;
import com.soldara.jiraxporter.ao.service.XporterSecurityAOServiceImpl;

import java.util.HashMap;

import org.apache.log4j.Logger;

public final class XporterSecurityUpgradeTask001 implements
		ActiveObjectsUpgradeTask {
	/**
	 * The logger is named after XporterSecurityAOServiceImpl, so messages from this task appear
	 * under that logger name.
	 */
	private static final Logger LOGGER = Logger
			.getLogger(XporterSecurityAOServiceImpl.class);

	public ModelVersion getModelVersion() {
		// ActiveObjects runs this task when the stored model version is lower than 1.
		return ModelVersion.valueOf("1");
	}

	public void upgrade(final ModelVersion currentVersion,
			final ActiveObjects ao) {
		LOGGER.info("Starting running  XporterSecurityUpgradeTask001.");
		// Migrating both classes sets up both tables before rows are read, and ao.create below
		// needs the backup table to exist.
		ao.migrate(XporterSecurity.class, XporterSecurityBackup.class);
		final Gson gson = new GsonBuilder().create();

		final XporterSecurity[] secEnties = ao.find(XporterSecurity.class);
		if (secEnties != null && secEnties.length > 0) {
			LOGGER.info("There are entries to be processed.");
			LOGGER.info("Creating a backup form actual table.");
			String publicKeyAsString;
			String privateKeyAsString;
			HashMap<String, Object> map;
			for (XporterSecurity xporterSecurity : secEnties) {
				// Gson writes the bytes as a JSON array of numbers, e.g. bytes {1, -2} become
				// "[1,-2]", and a null array becomes "null".
				publicKeyAsString = gson.toJson(xporterSecurity
						.getPublicValue());
				privateKeyAsString = gson.toJson(xporterSecurity
						.getPrivateValue());
				map = new HashMap<String, Object>();
				map.put(XporterSecurity.COLUMN_ALGORITHM_NAME,
						xporterSecurity.getAlgorithmKey());
				// These keys are literals because the backup columns for the keys, read back as
				// getPublicKeyValue, are named differently from this entity's PUBLIC_VALUE and
				// PRIVATE_VALUE.
				map.put("PUBLIC_KEY_VALUE", publicKeyAsString);
				map.put("PRIVATE_KEY_VALUE", privateKeyAsString);
				map.put(XporterSecurity.COLUMN_USERNAME_KEY_VALUE,
						xporterSecurity.getUsernameValue());
				map.put(XporterSecurity.COLUMN_PASSWORD_KEY_VALUE,
						xporterSecurity.getPasswordValue());
				map.put(XporterSecurity.COLUMN_CIPHERTRANS_KEY_VALUE,
						xporterSecurity.getCiphertransValue());
				map.put(XporterSecurity.COLUMN_CHARSET_KEY_VALUE,
						xporterSecurity.getCharsetValue());
				map.put(XporterSecurity.COLUMN_KEYSIZE_KEY_VALUE, xporterSecurity.getKeysizeValue());
				final XporterSecurityBackup xporterSecurityBackup = ao.create(
						XporterSecurityBackup.class, map);
				xporterSecurityBackup.save();
				// The source row is deleted only after its backup row has been saved.
				ao.delete(xporterSecurity);
			}
			LOGGER.info("Backup created.");
		} else {
			LOGGER.info("There are no entries to be processed.");
		}
		LOGGER.info("XporterSecurityUpgradeTask001 migration task done.");
	}
}
