package com.atlassian.upm.api.license.entity;

import org.joda.time.DateTime;

import com.atlassian.upm.api.util.Option;

/** Stand-in for UPM's PluginLicense: an installed plug-in licence (none is ever installed here). */
public interface PluginLicense {

    Option<LicenseError> getError();

    DateTime getCreationDate();

    Option<DateTime> getExpiryDate();

    Option<DateTime> getMaintenanceExpiryDate();

    String getDescription();

    Option<String> getSupportEntitlementNumber();

    LicenseType getLicenseType();

    Option<Integer> getEdition();

    String getServerId();

    boolean isEvaluation();
}
