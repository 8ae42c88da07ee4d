/*
 * Upgrade task for model version 2 that moves rows from the backup table into the current security
 * entity's table. It migrates the current entity's schema, then copies every field of each backup
 * row into a map keyed by column name. From that map it creates and saves a new security row and
 * then deletes the backup row. Key values are copied exactly as stored in the backup, so the JSON
 * text written by the version-1 task reaches the new entity unchanged.
 */
package com.soldara.jiraxporter.ao.upgrade.v2;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.soldara.jiraxporter.ao.entity.XporterSecurity;
import com.soldara.jiraxporter.ao.entity.XporterSecurityBackup;
import com.soldara.jiraxporter.ao.service.XporterSecurityAOServiceImpl;

import java.util.HashMap;

import org.apache.log4j.Logger;

public final class XporterSecurityUpgradeTask002 implements ActiveObjectsUpgradeTask {
	private static final Logger LOGGER = Logger
			.getLogger(XporterSecurityAOServiceImpl.class);

	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("2");
	}

	public void upgrade(final ModelVersion currentVersion,
			final ActiveObjects ao) {
		LOGGER.info("Starting running  XporterSecurityUpgradeTask002.");
		// This creates or updates the current entity's table so that ao.create below finds its
		// columns.
		ao.migrate(XporterSecurity.class);

		final XporterSecurityBackup[] secEnties = ao.find(XporterSecurityBackup.class);
		if (secEnties != null && secEnties.length > 0) {
			LOGGER.info("There are entries to be processed.");
			LOGGER.info("Creating a backup form actual table.");
			HashMap<String, Object> map;
			for (XporterSecurityBackup xporterSecurityBackup : secEnties) {
				map = new HashMap<String, Object>();
				// ao.create maps each key to a column, so these literals must match the current
				// entity's column names.
				map.put("ALGORITHM_KEY",
						xporterSecurityBackup.getAlgorithmKey());
				map.put("PUBLIC_KEY_VALUE", xporterSecurityBackup.getPublicKeyValue());
				map.put("PRIVATE_KEY_VALUE", xporterSecurityBackup.getPrivateKeyValue());
				map.put("USERNAME_VALUE",
						xporterSecurityBackup.getUsernameValue());
				map.put("PASSWORD_VALUE",
						xporterSecurityBackup.getPasswordValue());
				map.put("CIPHERTRANS_VALUE",
						xporterSecurityBackup.getCiphertransValue());
				map.put("CHARSET_VALUE",
						xporterSecurityBackup.getCharsetValue());
				map.put("KEYSIZE_VALUE", xporterSecurityBackup.getKeysizeValue());
				final XporterSecurity xporterSecurity = ao.create(
						XporterSecurity.class, map);
				xporterSecurity.save();
				// The backup row is deleted only after the new row has been saved.
				ao.delete(xporterSecurityBackup);
			}
			LOGGER.info("Backup created.");
		} else {
			LOGGER.info("There are no entries to be processed.");
		}
		LOGGER.info("XporterSecurityUpgradeTask002 migration task done.");
	}
}
