/*
 * Decides whether the Jira plugin may run by checking one of two license sources: a license
 * reported by the Universal Plugin Manager (UPM) through PluginLicenseManager, or a
 * DESede-encrypted, Base64 key stored as an XporterSetting row. The public constructor must run
 * first, because it sets the static UPM manager and the running version's release date.
 * getInstance then builds the singleton, which loads the stored key through reload and caches
 * localized error texts. All state is static and shared: installedLicenseDetails holds the decoded
 * stored key, and insertingLicenseDetails holds the last candidate key checked before install.
 */
package com.soldara.jiraxporter.utils;

import com.atlassian.core.util.StringUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.soldara.jiraxporter.ao.entity.XporterSetting;
import com.soldara.jiraxporter.component.StaticAccessor;

import java.security.Key;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.jfree.util.Log;

public final class LicenseManager {

    private static final Logger LOGGER = Logger.getLogger(LicenseManager.class);

    /**
     * Created from the user current when each constructor runs and overwritten by both, so cached
     * messages use that user's language.
     */
    private static I18nHelper i18nH;

    /**
     * Property name used only inside reload's local Properties to carry the stored key from the
     * setting lookup to decoding.
     */
    private static final String XPORTER_LICENSE_KEY = "license.key";

    /**
     * Jira application property holding this server's id, which every server-id check compares
     * with the license's server_id entry.
     */
    private static final String JIRA_SID_KEY = "jira.sid.key";

    /**
     * This and the following key names must match the names inside the decrypted license text
     * exactly, because decodeLicense stores them verbatim and the lookups are case-sensitive.
     */
    private static final String LICENSE_MAX_USERS = "max_users";

    private static final String LICENSE_SERVER_ID = "server_id";

    private static final String LICENSE_VALID_FROM = "valid_from";

    private static final String LICENSE_VALID_TO = "valid_to";

    private static final String LICENSE_TYPE = "type";

    private static final String LICENSE_SEN = "sen";

    private static final String LICENSE_ORGANISATION = "company";

    /**
     * The UTF-8 bytes of this string build the DESede key in decodeLicense; DESedeKeySpec needs at
     * least 24 bytes or it throws, and decodeLicense then returns an empty map.
     */
    private static final String LICENSE_SALT = "REPLACE_WITH_LICENSE_KEY";

    private static final String UPM_NOT_FOUND_MSG = "Could not find UPM license";

    private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd";

    private static final String DATETIME_FORMAT_PATTERN = "dd-MM-yyyy HH:mm:ss";

    /**
     * Parses the release table and acts as the second-choice parser for license valid_to values
     * written as year-month-day.
     */
    private static final SimpleDateFormat LICENSE_DATE_FORMATTER = new SimpleDateFormat(DATE_FORMAT_PATTERN);

    /**
     * First-choice parser for valid_to, and the format getLicenseValidTo and getLicenseValidFrom
     * use for UPM dates, so those strings always parse on the first attempt.
     */
    private static final SimpleDateFormat LICENSE_DATETIME_FORMATTER = new SimpleDateFormat(DATETIME_FORMAT_PATTERN);

    /**
     * Maps plugin version strings to release dates; the constructor fills it and reads one entry
     * into pluginReleaseDate.
     */
    private static final HashMap<String, Date> VERSIONS_RELEASED = new HashMap<String, Date>();

    /**
     * Singleton built lazily by getInstance through the private constructor; the public
     * constructor never assigns it.
     */
    private static LicenseManager instance;

    /**
     * Set only by the public constructor; every method null-checks it and otherwise falls back to
     * the stored key's details.
     */
    private static PluginLicenseManager atlassianLicenseManager;

    // Initialize variables containing plugin release date, used on license
    // expiration validations
    private static Date pluginReleaseDate;

    // License details
    private static Map<String, String> installedLicenseDetails = null;

    /**
     * Holds the last key decoded by checkLicenseToInsert or getLicenseErrorDetail;
     * isCommercialExpiredLicense reads it whenever it is given a non-null map.
     */
    private static Map<String, String> insertingLicenseDetails = null;

    // Error messages
    private static String invalidLicense = null;

    /**
     * Rebuilt by getLicenseErrorDetail for each candidate key, so later readers see the numbers of
     * the last key checked.
     */
    private static String invalidLicenseMaxUsers = null;

    private static String invalidLicenseServerId = null;

    private static String invalidLicenseDate = null;

    /**
     * Localized word shown instead of a user count for evaluations, editionless UPM licenses and a
     * max_users value of "999".
     */
    private static String unlimited = null;

    private static I18nResolver i18n;

    /**
     * Stores the UPM manager statically and fills the release table so that later static lookups
     * work; it neither loads the stored key nor initializes messages.
     */
    public LicenseManager(PluginLicenseManager licenseManager) {
    	i18nH = ComponentAccessor.getI18nHelperFactory().getInstance(ComponentAccessor.getJiraAuthenticationContext().getUser());
		LicenseManager.atlassianLicenseManager = licenseManager;		

        // Save the plugin version and the corresponding release date
        try {
            // After the table is filled, the running plugin's version is looked up, so that
            // version must have an entry here; a missing one leaves pluginReleaseDate null, and
            // the release comparisons call before() on it.
            VERSIONS_RELEASED.put("2.0.1", LICENSE_DATE_FORMATTER.parse("2012-09-10")); // v2.0.1
            VERSIONS_RELEASED.put("2.1.0", LICENSE_DATE_FORMATTER.parse("2012-10-25")); // v2.1.0
            VERSIONS_RELEASED.put("2.2.0", LICENSE_DATE_FORMATTER.parse("2012-12-01")); // v2.2.0
            VERSIONS_RELEASED.put("2.3.0", LICENSE_DATE_FORMATTER.parse("2012-12-11")); // v2.3.0
            VERSIONS_RELEASED.put("2.3.1", LICENSE_DATE_FORMATTER.parse("2012-12-12")); // v2.3.1
            VERSIONS_RELEASED.put("2.4.0", LICENSE_DATE_FORMATTER.parse("2013-02-15")); // v2.4.0
            VERSIONS_RELEASED.put("2.5.0", LICENSE_DATE_FORMATTER.parse("2013-03-15")); // v2.5.0
            VERSIONS_RELEASED.put("2.5.1", LICENSE_DATE_FORMATTER.parse("2013-03-25")); // v2.5.1
            VERSIONS_RELEASED.put("2.5.2", LICENSE_DATE_FORMATTER.parse("2013-03-28")); // v2.5.2
            VERSIONS_RELEASED.put("2.5.3", LICENSE_DATE_FORMATTER.parse("2013-04-16")); // v2.5.3
            VERSIONS_RELEASED.put("2.6.0", LICENSE_DATE_FORMATTER.parse("2013-05-12")); // v2.6.0
            VERSIONS_RELEASED.put("2.6.1", LICENSE_DATE_FORMATTER.parse("2013-05-26")); // v2.6.1
            VERSIONS_RELEASED.put("2.6.2", LICENSE_DATE_FORMATTER.parse("2013-05-22")); // v2.6.2
            VERSIONS_RELEASED.put("2.7.0", LICENSE_DATE_FORMATTER.parse("2013-07-07")); // v2.7.0
            VERSIONS_RELEASED.put("2.7.1", LICENSE_DATE_FORMATTER.parse("2013-07-28")); // v2.7.1
            VERSIONS_RELEASED.put("2.7.2", LICENSE_DATE_FORMATTER.parse("2013-08-08")); // v2.7.2
            VERSIONS_RELEASED.put("2.7.3", LICENSE_DATE_FORMATTER.parse("2013-09-07")); // v2.7.3
            VERSIONS_RELEASED.put("2.7.4", LICENSE_DATE_FORMATTER.parse("2013-12-07")); // v2.7.4
            VERSIONS_RELEASED.put("2.8.0", LICENSE_DATE_FORMATTER.parse("2013-12-26")); // v2.8.0
            VERSIONS_RELEASED.put("2.8.1", LICENSE_DATE_FORMATTER.parse("2014-01-23")); // v2.8.1
            VERSIONS_RELEASED.put("2.9.0", LICENSE_DATE_FORMATTER.parse("2014-02-26")); // v2.9.0
            VERSIONS_RELEASED.put("2.9.1", LICENSE_DATE_FORMATTER.parse("2014-03-06")); // v2.9.1
            VERSIONS_RELEASED.put("2.9.2", LICENSE_DATE_FORMATTER.parse("2014-03-11")); // v2.9.2
            VERSIONS_RELEASED.put("2.9.3", LICENSE_DATE_FORMATTER.parse("2014-03-17")); // v2.9.3
            VERSIONS_RELEASED.put("2.9.4", LICENSE_DATE_FORMATTER.parse("2014-03-24")); // v2.9.4
            VERSIONS_RELEASED.put("2.9.5", LICENSE_DATE_FORMATTER.parse("2014-05-14")); // v2.9.5
            VERSIONS_RELEASED.put("2.9.6", LICENSE_DATE_FORMATTER.parse("2014-06-06")); // v2.9.6
            VERSIONS_RELEASED.put("2.9.7", LICENSE_DATE_FORMATTER.parse("2014-07-01")); // v2.9.7
            VERSIONS_RELEASED.put("2.9.8", LICENSE_DATE_FORMATTER.parse("2014-07-21")); // v2.9.8
            VERSIONS_RELEASED.put("3.0.0", LICENSE_DATE_FORMATTER.parse("2014-08-20")); // v3.0.0
            VERSIONS_RELEASED.put("3.0.1", LICENSE_DATE_FORMATTER.parse("2014-08-21")); // v3.0.1
            VERSIONS_RELEASED.put("3.0.2", LICENSE_DATE_FORMATTER.parse("2014-09-06")); // v3.0.2
            VERSIONS_RELEASED.put("3.1.0", LICENSE_DATE_FORMATTER.parse("2014-10-08")); // v3.1.0
            VERSIONS_RELEASED.put("3.1.1", LICENSE_DATE_FORMATTER.parse("2014-10-31")); // v3.1.1
            VERSIONS_RELEASED.put("3.1.2", LICENSE_DATE_FORMATTER.parse("2014-10-31")); // v3.1.2
            VERSIONS_RELEASED.put("3.1.3", LICENSE_DATE_FORMATTER.parse("2014-11-04")); // v3.1.3
            VERSIONS_RELEASED.put("3.2.0", LICENSE_DATE_FORMATTER.parse("2014-11-17")); // v3.2.0
            VERSIONS_RELEASED.put("3.2.1", LICENSE_DATE_FORMATTER.parse("2014-12-04")); // v3.2.1
            VERSIONS_RELEASED.put("3.2.2", LICENSE_DATE_FORMATTER.parse("2014-12-09")); // v3.2.2
            VERSIONS_RELEASED.put("3.2.3", LICENSE_DATE_FORMATTER.parse("2015-01-23")); // v3.2.3
            VERSIONS_RELEASED.put("3.2.4", LICENSE_DATE_FORMATTER.parse("2015-01-26")); // v3.2.4
            VERSIONS_RELEASED.put("3.3.0", LICENSE_DATE_FORMATTER.parse("2015-02-19")); // v3.3.0
            VERSIONS_RELEASED.put("3.3.1", LICENSE_DATE_FORMATTER.parse("2015-03-03")); // v3.3.1
            VERSIONS_RELEASED.put("3.3.1.1", LICENSE_DATE_FORMATTER.parse("2015-03-30")); // v3.3.1.1
            VERSIONS_RELEASED.put("3.3.2", LICENSE_DATE_FORMATTER.parse("2015-04-07")); // v3.3.2
            VERSIONS_RELEASED.put("3.3.2.1", LICENSE_DATE_FORMATTER.parse("2015-05-06")); // v3.3.2.1
            VERSIONS_RELEASED.put("3.3.2.2", LICENSE_DATE_FORMATTER.parse("2015-06-02")); // v3.3.2.2
            VERSIONS_RELEASED.put("3.4.0", LICENSE_DATE_FORMATTER.parse("2015-07-09")); // v3.4.0
            VERSIONS_RELEASED.put("3.4.1", LICENSE_DATE_FORMATTER.parse("2015-07-15")); // v3.4.1
            VERSIONS_RELEASED.put("3.4.2", LICENSE_DATE_FORMATTER.parse("2015-07-24")); // v3.4.2
            VERSIONS_RELEASED.put("3.4.3", LICENSE_DATE_FORMATTER.parse("2015-08-07")); // v3.4.3
            VERSIONS_RELEASED.put("3.4.4", LICENSE_DATE_FORMATTER.parse("2015-09-22")); // v3.4.4
            VERSIONS_RELEASED.put("4.0.0", LICENSE_DATE_FORMATTER.parse("2015-10-27")); // v4.0.0
            VERSIONS_RELEASED.put("4.0.1", LICENSE_DATE_FORMATTER.parse("2015-11-02")); // v4.0.1
            VERSIONS_RELEASED.put("4.0.2", LICENSE_DATE_FORMATTER.parse("2015-11-02")); // v4.0.2
            VERSIONS_RELEASED.put("4.0.3", LICENSE_DATE_FORMATTER.parse("2015-12-11")); // v4.0.3
            VERSIONS_RELEASED.put("4.0.4", LICENSE_DATE_FORMATTER.parse("2016-01-16")); // v4.0.4
            VERSIONS_RELEASED.put("4.1.0", LICENSE_DATE_FORMATTER.parse("2016-02-01")); // v4.1.0
            VERSIONS_RELEASED.put("4.1.0.1", LICENSE_DATE_FORMATTER.parse("2016-02-11")); // v4.1.0.1
            VERSIONS_RELEASED.put("4.1.1", LICENSE_DATE_FORMATTER.parse("2016-02-22")); // v4.1.1
            VERSIONS_RELEASED.put("4.1.2", LICENSE_DATE_FORMATTER.parse("2016-04-26")); // v4.1.2
            VERSIONS_RELEASED.put("4.1.3", LICENSE_DATE_FORMATTER.parse("2016-05-06")); // v4.1.3
            VERSIONS_RELEASED.put("4.1.4", LICENSE_DATE_FORMATTER.parse("2016-05-10")); // v4.1.4
            VERSIONS_RELEASED.put("4.2.0", LICENSE_DATE_FORMATTER.parse("2016-05-17")); // v4.2.0
            VERSIONS_RELEASED.put("4.2.1", LICENSE_DATE_FORMATTER.parse("2016-05-20")); // v4.2.1
            VERSIONS_RELEASED.put("4.2.2", LICENSE_DATE_FORMATTER.parse("2016-09-12")); // v4.2.2
            VERSIONS_RELEASED.put("4.3.0", LICENSE_DATE_FORMATTER.parse("2016-10-04")); // v4.3.0
            VERSIONS_RELEASED.put("4.3.1", LICENSE_DATE_FORMATTER.parse("2016-10-17")); // v4.3.1
            VERSIONS_RELEASED.put("5.0.0", LICENSE_DATE_FORMATTER.parse("2017-02-28")); // v5.0.0
            VERSIONS_RELEASED.put("5.0.1", LICENSE_DATE_FORMATTER.parse("2017-03-09")); // v5.0.1
            VERSIONS_RELEASED.put("5.0.2", LICENSE_DATE_FORMATTER.parse("2017-04-03")); // v5.0.2
            VERSIONS_RELEASED.put("5.0.3", LICENSE_DATE_FORMATTER.parse("2017-04-14")); // v5.0.3
            VERSIONS_RELEASED.put("5.0.4", LICENSE_DATE_FORMATTER.parse("2017-04-21")); // v5.0.4
            VERSIONS_RELEASED.put("5.1.0", LICENSE_DATE_FORMATTER.parse("2017-05-10")); // v5.1.0
            VERSIONS_RELEASED.put("5.1.1", LICENSE_DATE_FORMATTER.parse("2017-05-22")); // v5.1.1
            VERSIONS_RELEASED.put("5.1.2", LICENSE_DATE_FORMATTER.parse("2017-05-30")); // v5.1.2
        } catch (Exception e) {
            e = null;
        }
        // Get the running version and corresponding release date
        pluginReleaseDate = VERSIONS_RELEASED.get(ComponentAccessor
                .getPluginAccessor().getPlugin("com.soldara.plugins.jiraxporter")
                .getPluginInformation().getVersion());
    }

    /**
     * Used only by getInstance; reads the stored key and then builds the messages.
     */
    private LicenseManager() {

    	i18nH = ComponentAccessor.getI18nHelperFactory().getInstance(ComponentAccessor.getJiraAuthenticationContext().getUser());
    	
        // Attempt to reload the license and use it
        reload();
        // Must follow reload, because the max-users message calls getMaxUsers(null), which copies
        // installedLicenseDetails.
        initializeMessages();
    }

    /**
     * Rebuilds installedLicenseDetails from the persisted setting in two independently guarded
     * steps, so a storage error only skips decoding and is logged.
     */
    public void reload() {
        Properties pluginProperties = new Properties();
        // Reset before reading, so any failure leaves an empty map rather than details of a
        // previously stored key.
        installedLicenseDetails = new HashMap<String, String>();
        String licenseKey;

        try {
            // A missing row or a null value leaves the property unset, so decoding is skipped and
            // the details stay empty.
            XporterSetting currentSetting = StaticAccessor.getXporterSettingsAOService().getByKey("JIRA_XPORTER_LICENSE_KEY");
            if (currentSetting != null && currentSetting.getSettingValue() != null) {
                pluginProperties.setProperty(XPORTER_LICENSE_KEY, currentSetting.getSettingValue());
            }
        } catch (Exception e) {
            LOGGER.error("Error loading Xporter for JIRA license details", e);
        }
        
        try {
            licenseKey = pluginProperties.getProperty(XPORTER_LICENSE_KEY);
            if (licenseKey != null) {
                // decodeLicense returns an empty map rather than throwing on a key it cannot
                // decrypt.
                installedLicenseDetails = decodeLicense(licenseKey);
            }
        } catch (Exception e) {
            LOGGER.error("Error decoding Xporter for JIRA license", e);
        }
    }

    /**
     * Double-checked creation under the class lock, so only one thread runs the private
     * constructor and its storage reads.
     */
    public static LicenseManager getInstance() {
        if (instance == null) {
            synchronized (LicenseManager.class) {
                if (instance == null) {
                    instance = new LicenseManager();
                }
            }
        }
        return instance;
    }

    /**
     * Installs the license into JIRA ( persists to the XporterSetting AO)
     *
     * @param license
     * @return true if install is successful otherwise false
     */
    public boolean installLicense(String license) {
        // Remove whitespace, tab and carriage return characters from provided
        // string, which may have been
        // introduced by the browser at line breaks.
        String licenseClean = license.replaceAll("[ \t\r\n]", "");

        // we save if license key is valid
        if (checkLicenseToInsert(licenseClean)) {
            // Runs only after the cleaned key passes checkLicenseToInsert; it updates the existing
            // row when there is one, so at most one row per key is created here.
            XporterSetting currentSetting = StaticAccessor.getXporterSettingsAOService().getByKey("JIRA_XPORTER_LICENSE_KEY");
            if (currentSetting == null){
                StaticAccessor.getXporterSettingsAOService().create("JIRA_XPORTER_LICENSE_KEY", licenseClean);
            } else {
                StaticAccessor.getXporterSettingsAOService().update(currentSetting.getID(), "JIRA_XPORTER_LICENSE_KEY", licenseClean);
            }
            // Reloads from storage so installedLicenseDetails reflects the key just saved, not the
            // candidate map.
            reload();
            return true;
        }
        return false;
    }

    /**
     * Remove License key from XporterSetting
     */
    public void removeLicense() {

        // Writes an empty value instead of deleting the row, so the same single row is reused by
        // the next install.
        XporterSetting currentSetting = StaticAccessor.getXporterSettingsAOService().getByKey("JIRA_XPORTER_LICENSE_KEY");
        if (currentSetting != null && currentSetting.getSettingValue() != null){
            StaticAccessor.getXporterSettingsAOService().update(currentSetting.getID(), "JIRA_XPORTER_LICENSE_KEY", "");
        }
        else{
            // Also runs when the row exists but has a null value, which creates another row under
            // the same key.
            StaticAccessor.getXporterSettingsAOService().create("JIRA_XPORTER_LICENSE_KEY", "");
        }

        // Rebuilds the details from the emptied setting so later checks stop seeing the removed
        // key.
        reload();
    }

    public String getPluginManagementUri() {
        try {
            // Appends the UPM management fragment for this plugin to the Jira base URL; any
            // failure, such as an unset base URL making concat throw, yields null.
            return ComponentAccessor.getApplicationProperties()
                    .getString("jira.baseurl")
                    .concat("/plugins/servlet/upm#manage/com.soldara.plugins.jiraxporter");
        } catch (Exception e) {
            LOGGER.debug("Error getting the plugin management URI", e);
            return null;
        }
    }

    /**
     * Indicates if the installed license is valid or not. A marketplace
     * license from the Atlassian licensing is valid when it has no error;
     * otherwise the internal license is checked:
     * <ul>
     * <li>License ServerId matches JIRA ServerID</li>
     * <li>Max users are valid, unless the license is a trial</li>
     * <li>License ValidTo is after xporter plugin release date, or the
     * date range is valid</li>
     * </ul>
     *
     * @return boolean indicating if the license is ok
     */
    public boolean isLicenseKeyValid() {

        // For a Marketplace license only UPM's error state counts; if reading it throws,
        // evaluation falls through to the stored-key checks below.
        boolean validate = false;

        // license comes from the Atlassian Marketplace
        if (isInternalLicenseKeyFromAtlassian()) {
            try {
                // True exactly when UPM reports no license error, whatever the stored key
                // contains.
                return !atlassianLicenseManager.getLicense().get().getError().isDefined();
            } catch (Exception e) {
                LOGGER.debug("Error evaluating trial internal license key", e);
            }
        }

        // The four checks are computed eagerly, and each passes null so it reads installed or UPM
        // data rather than a candidate map.
        boolean checkInstalledLicenseDetails = installedLicenseDetails != null;
        boolean checkServerIdValid = isServerIdValid(null);
        // Trials skip the user-count check; for example a trial whose max_users is below Jira's
        // user count still passes this step.
        boolean checkTrialAndMaxUsersValid = !isTrial(null) ? isMaxUsersValid(null) : true;
        // Equivalent to passing either check: valid_to after the release date, or the
        // isValidDateRange case of expired after the release.
        boolean checkLicenceAndDateRange = isLicenseValidForRelease(null) || (!isLicenseValidForRelease(null) && isValidDateRange(null));

        if (checkInstalledLicenseDetails
                && checkServerIdValid
                && checkTrialAndMaxUsersValid
                && checkLicenceAndDateRange) {
            validate = true;
        }

        return validate;
    }

    /**
     * Returns the reason why a license is invalid.
     * <ul>
     * <li>Without a key, the UPM license error is checked</li>
     * <li>Xporter ServerId matches JIRA ServerID</li>
     * <li>License is valid for the release</li>
     * <li>Max users Xporter matches JIRA</li>
     * <li>Commercial license is not expired</li>
     * </ul>
     *
     * @return String - text containing why it's invalid, null if it's valid
     */
    public String getLicenseErrorDetail(String key) {
        // Copies the installed details first so the new HashMap call requires
        // installedLicenseDetails to be non-null.
        HashMap<String, String> originalLicenseDetails = new HashMap<String, String>(installedLicenseDetails);
        HashMap<String, String> license;

        try {

            // no key given: check the license from the Atlassian licensing
            if (key == null) {
                // With no key the UPM error is mapped to a message: EXPIRED gives the date message
                // and USER_MISMATCH the max-users message, but only for non-trial licenses; any
                // other error gives the generic one.
                license = null;
                try {
                    // check if license is via an Atlassian licensing flow
                    if (atlassianLicenseManager != null) {

                        // Option.get throws when UPM holds no license; the inner catch only logs
                        // it.
                        Option<PluginLicense> validatedLicense = atlassianLicenseManager.getLicense();

                        // see error type
                        if (validatedLicense.get().getError().isDefined()) {

                            // EXPIRED
                            if (validatedLicense.get().getError().get().equals(LicenseError.EXPIRED)
                                    && !isTrial(null)) {
                                return invalidLicenseDate;
                            }

                            // USER MISSMATCH
                            if (validatedLicense.get().getError().get().equals(LicenseError.USER_MISMATCH)
                                    && !isTrial(null)) {
                                return invalidLicenseMaxUsers;
                            }

                            return invalidLicense;
                        }
                    }
                } catch (Exception e) {
                    LOGGER.debug("Could not find a valid UPM license");
                }
            } else {
                // Requires insertingLicenseDetails to be non-null before the key is decoded, since
                // the copy is made from it.
                originalLicenseDetails = new HashMap<String, String>(insertingLicenseDetails);
                // Overwrites the shared candidate map, which isCommercialExpiredLicense reads
                // later in this method when given a non-null map.
                insertingLicenseDetails = decodeLicense(key);
                license = (HashMap<String, String>) insertingLicenseDetails;

                // A return of -1 is shown with the unlimited text instead of a number in the
                // rebuilt message.
                int userLimit = XporterUtils.getAtlassianInstanceMaxUsers();

                invalidLicenseMaxUsers = getI18H().getText("jiraxporter.admin.licensemanagement.license.invalid.maxUsers",
                        getMaxUsers(license), (userLimit == -1) ? getI18H()
                                .getText("jiraxporter.common.message.unlimited").toLowerCase() : String.valueOf(userLimit));
            }

            // The checks run in a fixed order and the first failure wins: empty or undecodable
            // key, wrong server id, outside the release window and not an expired commercial key,
            // too few users for a non-trial, then an expired commercial key.
            if (license.keySet().size() == 0) {
                return invalidLicense;
            } else if (!isServerIdValid(license)) {
                return invalidLicenseServerId;
            } else if (!isLicenseValidForRelease(license) && !isCommercialExpiredLicense(license)) {
                // Reached when valid_to is not after the running release date and the key is not
                // an expired commercial one, so the generic message is returned.
                LOGGER.debug("getLicenseErrorDetail Invalid date range: "
                        + invalidLicense);
                return invalidLicense;
            } else if (!isTrial(license) && !isInternalLicenseMaxUsersValid(license)) {
                // Uses the candidate's own max_users against Jira's count; trials never reach this
                // message.
                LOGGER.debug("getLicenseErrorDetail Invalid max users: "
                        + invalidLicenseMaxUsers);
                return invalidLicenseMaxUsers;
            } else if (isCommercialExpiredLicense(license)) {
                // Reached only by keys that passed the release check or are expired commercial
                // keys; the latter report the expiry message.
                LOGGER.debug("getLicenseErrorDetail Invalid date range: "
                        + invalidLicenseDate);
                return invalidLicenseDate;
            }
            return null;

        } catch (Exception e) {
            // Any exception from the checks above ends here and the method returns the generic
            // invalid message below.
            LOGGER.warn("Xporter for JIRA license key is not valid");
        } finally {
            LOGGER.debug("getLicenseErrorDetail Invalid max users: "
                    + invalidLicenseMaxUsers);
            license = originalLicenseDetails;
        }

        return invalidLicense;
    }

    /**
     * With a map, only its type entry decides; with null, UPM's evaluation flag wins when a UPM
     * license exists, otherwise the installed type is used.
     */
    public boolean isTrial(Map<String, String> licenseToCheck) {
        if (null != licenseToCheck) {
            return ("trial".equals(licenseToCheck.get(LICENSE_TYPE)));
        }

        try {
            if (atlassianLicenseManager != null
                    && atlassianLicenseManager.getLicense().isDefined()) {
                return atlassianLicenseManager.getLicense().get()
                        .isEvaluation();
            }
        } catch (Exception e) {
            LOGGER.debug(UPM_NOT_FOUND_MSG, e);
        }

        // Requires installedLicenseDetails to be non-null; reload always leaves it as a map.
        return "trial".equals(installedLicenseDetails
                .get(LICENSE_TYPE));
    }

    /**
     * <ul>
     * <li>(checked) Xporter upm Status is EXPIRED and the plugin was released
     * before the expiry date</li>
     * </ul>
     */
    public boolean isCommercialExpiredLicense(Map<String, String> licenseToCheck) {
        // True for a non-trial license that expired after the running plugin was released, letting
        // isLicenseKeyValidOrCommercialExpiredLicense accept it.
        Map<String, String> license = (HashMap<String, String>) licenseToCheck;

        // Trials are never commercial-expired; the trial test uses the argument itself before it
        // is replaced.
        if (this.isTrial(license)) {
            return false;
        }

        // A non-null argument is replaced by a copy of insertingLicenseDetails, and null by a copy
        // of the installed details; the argument's own values are not read after the trial test.
        if (null != license) {
            license = new HashMap<String, String>(insertingLicenseDetails);
        } else {
            license = new HashMap<String, String>(installedLicenseDetails);
        }

        // For Marketplace licenses UPM decides: an evaluation or a license without error is not
        // expired; otherwise EXPIRED with an expiry after the release date counts.
        if (isInternalLicenseKeyFromAtlassian()) {
            try {
                PluginLicense pluginLicense = atlassianLicenseManager
                        .getLicense().get();
                if (pluginLicense.isEvaluation()
                        || !pluginLicense.getError().isDefined()) {
                    return false;
                }

                return (pluginLicense.getError().get()
                        .equals(LicenseError.EXPIRED) && (pluginReleaseDate
                        .before(pluginLicense.getExpiryDate().get().toDate())));
            } catch (Exception e) {
                LOGGER.debug("Error checking if internal License is from atlassian and is of type commercial expired", e);
            }
            return false;
        } else if (license.size() == 0) {
            LOGGER.warn("There is no Acme License configured.");
            return false;
        }

        // Parsed with the datetime pattern first and the date-only pattern second, the same order
        // as isLicenseValidForRelease.
        Date validTo = null;
        Date now = new Date();

        try {
            validTo = LICENSE_DATETIME_FORMATTER.parse(license
                    .get(LICENSE_VALID_TO)); // DD-MM-YYYY HH:MI:SS

        } catch (ParseException pe) {
                            try {
                                validTo = LICENSE_DATE_FORMATTER
                                        .parse(license.get(LICENSE_VALID_TO)); // YYYY-MM-DD

                            } catch (ParseException e) {
                                LOGGER.error("Error validating Xporter for JIRA license dates", e);
                            }

        }

        // Both conditions are needed: the license was still valid when this version shipped and
        // has since lapsed.
        if ((pluginReleaseDate.before(validTo)) && now.after(validTo)) {
            return true;
        } else {

            return false;
        }

    }

    /**
     * A license is valid for a release when valid_to falls after the running version's release
     * date, so a lapsed license keeps working for versions released before it lapsed; trials
     * instead need valid_to in the future.
     */
    public boolean isLicenseValidForRelease(Map<String, String> licenseToCheck) {
        try {

            // Get license valid to, format and check date
            HashMap<String, String> license = (HashMap<String, String>) licenseToCheck;
            // A null argument makes getLicenseValidTo use the UPM expiry or the installed
            // valid_to.
            String validToStr = getLicenseValidTo(license);

            if (null != validToStr) {
                LOGGER.debug("validToStr: " + validToStr);
            }

            // No expiry value at all is treated as valid.
            if (validToStr == null) {
                return true;
            }

            Date validTo = null;

            try {
                // The datetime pattern is tried first; if both parsers fail the ParseException
                // reaches the outer catch and the method returns false.
                validTo = LICENSE_DATETIME_FORMATTER.parse(validToStr); // DD-MM-YYYY
                // HH:MI:SS
            } catch (ParseException pe) {
                validTo = LICENSE_DATE_FORMATTER.parse(validToStr); // YYYY-MM-DD
            }

            LOGGER.debug("isValidDateRange validTO: " + validTo.toString());

            // Trials ignore the release date; for example a trial with valid_to yesterday fails
            // here even for an older plugin version.
            if (isTrial(licenseToCheck)) {
                Date now = new Date();

                if (now.before(validTo)) {
                    return true;
                } else {
                    return false;
                }
            }

            // Check if the validTo is after xporter release date
            LOGGER.debug("isLicenseValidForRelease validTO pluginReleaseDate.before(validTo) "
                    + pluginReleaseDate.before(validTo));
            if (pluginReleaseDate.before(validTo)) {
                return true;
            } else {
                return false;
            }

        } catch (ParseException e) {
            LOGGER.error("Error validating Xporter for JIRA license dates", e);
        }

        return false;
    }

    /**
     * Same parsing and trial rule as isLicenseValidForRelease, but for non-trials true means
     * expired after the release date, mirroring the final test of isCommercialExpiredLicense.
     */
    public boolean isValidDateRange(Map<String, String> licenseToCheck) {
        try {

            // Get license valid to, format and check date
            HashMap<String, String> license = (HashMap<String, String>) licenseToCheck;
            String validToStr = getLicenseValidTo(license);

            // Missing valid_to counts as valid here too.
            if (validToStr == null) {
                return true;
            }

            Date validTo = null;

            try {
                validTo = LICENSE_DATETIME_FORMATTER.parse(validToStr); // DD-MM-YYYY
                // HH:MI:SS
            } catch (ParseException pe) {
                validTo = LICENSE_DATE_FORMATTER.parse(validToStr); // YYYY-MM-DD
            }

            LOGGER.debug("isValidDateRange validTO: " + validTo.toString());

            if (isTrial(licenseToCheck)) {
                Date now = new Date();

                if (now.before(validTo)) {
                    return true;
                } else {
                    return false;
                }
            }

            Date now = new Date();

            // Check if the valid range is ok
            LOGGER.debug("isValidDateRange validTO pluginReleaseDate.before(validTo) "
                    + pluginReleaseDate.before(validTo));
            // Both parts matter: valid_to is after this version's release and already in the past.
            if (pluginReleaseDate.before(validTo)
                    && now.after(validTo)) {

                return true;
            } else {

                return false;
            }

        } catch (ParseException e) {
            LOGGER.error("Error validating Xporter for JIRA license dates", e);
        }

        return false;
    }

    /**
     * The Jira server id property is the receiver of equals, so a missing property throws rather
     * than returning false.
     */
    public boolean isServerIdValid(Map<String, String> licenseToCheck) {

        if (null != licenseToCheck) {
            HashMap<String, String> license = (HashMap<String, String>) licenseToCheck;

            if (ComponentAccessor.getApplicationProperties().getString(JIRA_SID_KEY)
                    .equals(license.get(LICENSE_SERVER_ID))) {

                return true;
            } else {
                return false;
            }
        }

        // For Marketplace licenses getInstalledLicenseServerId falls back to the Jira id itself,
        // so this branch then always matches.
        if (ComponentAccessor.getApplicationProperties().getString(JIRA_SID_KEY)
                .equals(this.getInstalledLicenseServerId())) {

            return true;
        } else {
            return false;
        }
    }

    /**
     * With a map, its max_users must be at least Jira's user count; with null, Marketplace
     * licenses pass whenever UPM holds one, and stored keys use the installed details.
     */
    public boolean isMaxUsersValid(Map<String, String> licenseToCheck) {

        if (null != licenseToCheck) {
            // max_users license
            int jiraLicenseUsers = 0;
            int allowedUsers = 0;

            // A missing max_users leaves the allowance at 0, which fails against any Jira count
            // above zero; a non-numeric value throws NumberFormatException.
            if (licenseToCheck.get(LICENSE_MAX_USERS) != null) {
                allowedUsers = Integer.parseInt(licenseToCheck
                        .get(LICENSE_MAX_USERS));
            }

            int atlassianInstanceMaxUsers = XporterUtils.getAtlassianInstanceMaxUsers();

            // -1 is replaced by 999; for example max_users 500 then fails (999 > 500), while
            // max_users 999 passes.
            if (atlassianInstanceMaxUsers == -1) {
                jiraLicenseUsers = 999;
            } else {
                jiraLicenseUsers = atlassianInstanceMaxUsers;
            }

            // Equal counts pass; for example 100 Jira users against max_users 100 is valid.
            if (jiraLicenseUsers <= allowedUsers) {
                return true;
            } else {
                return false;
            }

        }

        if (this.isInternalLicenseKeyFromAtlassian()) {
            return this.isAtlassianMaxUsersValid();
        }

        // The cast requires installedLicenseDetails to be a HashMap, which reload and
        // decodeLicense always provide.
        return isInternalLicenseMaxUsersValid((HashMap<String, String>) installedLicenseDetails);
    }

    /**
     * Same comparison as the map branch of isMaxUsersValid, kept private for getLicenseErrorDetail
     * and the installed-key path.
     */
    private boolean isInternalLicenseMaxUsersValid(Map<String, String> licenseTocheck) {

        HashMap<String, String> license = (HashMap<String, String>) licenseTocheck;

        // max_users license
        int jiraLicenseUsers = 0;
        int allowedUsers = 0;

        if ((license.get(LICENSE_MAX_USERS)) != null) {
            allowedUsers = Integer.parseInt(license
                    .get(LICENSE_MAX_USERS));
        }

        int atlassianInstanceMaxUsers = XporterUtils.getAtlassianInstanceMaxUsers();

        // -1 again becomes 999, so only keys allowing at least 999 users pass in that case.
        if (atlassianInstanceMaxUsers == -1) {
            jiraLicenseUsers = 999;
        } else {
            jiraLicenseUsers = atlassianInstanceMaxUsers;
        }

        if (jiraLicenseUsers <= allowedUsers) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only checks that UPM holds a license; the user count itself is left to UPM's own error
     * state.
     */
    private boolean isAtlassianMaxUsersValid() {
        try {
            if (atlassianLicenseManager != null && atlassianLicenseManager.getLicense().isDefined()) {
                return true;
            }
        } catch (Exception e) {
            LOGGER.debug(UPM_NOT_FOUND_MSG, e);
        }
        return false;
    }

    /**
     * Returns map containing the license values. The license key is Base64
     * decoded and decrypted with the DESede cipher; its contents are comma
     * separated key=value pairs.
     *
     * @param licenseKey
     */
    public Map<String, String> decodeLicense(String licenseKey) {
        // Never throws: a decryption failure or any setup error yields an empty map, which callers
        // treat as no license.
        try {

            HashMap<String, String> licenseDetails = new HashMap<String, String>();

            // Build the DESede CipherKey and load the secret key generator
            DESedeKeySpec keySpec = new DESedeKeySpec(
                    LICENSE_SALT.getBytes("UTF-8"));
            // The key is rebuilt on every call from the fixed key bytes.
            Key key = SecretKeyFactory.getInstance("DESede").generateSecret(
                    keySpec);

            // Decode the key using the DESede cipher
            Cipher cipher = Cipher.getInstance("DESede");
            // Cipher.getInstance("DESede") uses the provider's default mode and padding, so
            // encrypted keys must have been made with the same defaults.
            cipher.init(Cipher.DECRYPT_MODE, key);

            String decodedLicenseKey = null;
            try {
                // Base64 decoding then decryption; the plaintext bytes are turned into a String
                // with the platform default charset.
                decodedLicenseKey = new String(cipher.doFinal(Base64
                        .decodeBase64(licenseKey)));
            } catch (Exception e) {
                LOGGER.debug("License decypher has failed.", e);
                // Wrong padding, a wrong key or a corrupt Base64 value all end here with an empty
                // map.
                return licenseDetails; // return empty map...
            }

            // Parse the comma separated license contents into the
            // licenseDetails map
            String[] licenseItems = StringUtils
                    .splitCommaSeparatedString(decodedLicenseKey);

            for (String item : licenseItems) {
                // Splits each comma-separated item on "="; for example "type=trial" stores
                // type→trial, while "a=b=c" keeps only "b".
                String[] itemSplit = item.split("=");
                // Items without "=" are dropped, and a repeated key keeps the value of its last
                // occurrence.
                if (itemSplit.length >= 2) {
                    licenseDetails.put(itemSplit[0], itemSplit[1]);
                }
            }

            return licenseDetails;
        } catch (Exception e) {
            LOGGER.error("Error decoding Xporter for JIRA license", e);
        }

        return new HashMap<String, String>();
    }

    /**
     * With null, UPM data wins: evaluations and licenses without an edition show the unlimited
     * text, otherwise the edition's string form; without UPM the installed max_users is used.
     */
    public String getMaxUsers(Map<String, String> licenseToCheck) {
        Map<String, String> license;
        if (null == licenseToCheck) {
			try {
				if (atlassianLicenseManager != null
						&& atlassianLicenseManager.getLicense().isDefined()) {

					// getLicense() is called again for each test, so each line re-reads the
					// manager's current license.
					if (atlassianLicenseManager.getLicense().get().isEvaluation()) {
						return unlimited;
					}
					if (atlassianLicenseManager.getLicense().get().getEdition().isDefined()) {
						return atlassianLicenseManager.getLicense().get()
								.getEdition().get().toString();
					}
					else
						return unlimited;

				}
			} catch (Exception e) {
				Log.debug("Atlassian UPM License not found");
			}
			// Reached when UPM has no license or reading it threw.
			license = new HashMap<String, String>(installedLicenseDetails);
        } else {
            license = new HashMap<String, String>(licenseToCheck);
        }

        // "999" is shown as the unlimited text; a missing max_users returns null, which
        // initializeMessages replaces with "0".
        if ("999".equals(license.get(LICENSE_MAX_USERS))) {
            return unlimited;
        } else {
            return license.get(LICENSE_MAX_USERS);
        }
    }

    /**
     * Marketplace licenses report UPM's server id, or the Jira id when UPM has none, which makes
     * isServerIdValid(null) pass; other licenses report the stored key's server_id.
     */
    public String getInstalledLicenseServerId() {
        if (isInternalLicenseKeyFromAtlassian()) {
            try {
                if (atlassianLicenseManager != null
                        && atlassianLicenseManager.getLicense().isDefined()) {

                    String serverId = atlassianLicenseManager.getLicense().get()
                            .getServerId();

                    // fall back to the JIRA server id when the license has none
                    if (serverId == null) {
                        serverId = ComponentAccessor.getApplicationProperties().getString(JIRA_SID_KEY);
                    }

                    return serverId;
                }
            } catch (Exception e) {
                LOGGER.debug(UPM_NOT_FOUND_MSG, e);
            }
        }

        return installedLicenseDetails.get(LICENSE_SERVER_ID);
    }

    /**
     * Any UPM license, Marketplace type or not, gets one of two fixed labels based on its
     * evaluation flag; otherwise the stored key's type value is returned.
     */
    public String getLicenseType() {
        try {
            if (atlassianLicenseManager != null
                    && atlassianLicenseManager.getLicense().isDefined()) {

                if (!atlassianLicenseManager.getLicense().get().isEvaluation()) {
                    return "Commercial (Atlassian Marketplace)";
                } else {
                    return "Trial (Atlassian Marketplace)";
                }
            }
        } catch (Exception e) {
            LOGGER.debug(UPM_NOT_FOUND_MSG, e);
        }

        return installedLicenseDetails.get(LICENSE_TYPE);
    }

    public String getLicenseSEN() {
        try {
            if ((atlassianLicenseManager != null)
                    && atlassianLicenseManager.getLicense().isDefined()) {
                // UPM licenses show "-" for this and the organisation field, because only stored
                // keys carry them.
                return "-";
            }
        } catch (Exception e) {
            LOGGER.debug(UPM_NOT_FOUND_MSG, e);
        }

        return installedLicenseDetails.get(LICENSE_SEN);
    }

    public String getLicenseOrganisation() {
        try {
            if (atlassianLicenseManager != null
                    && atlassianLicenseManager.getLicense().isDefined()) {
                return "-";
            }
        } catch (Exception e) {
            LOGGER.debug(UPM_NOT_FOUND_MSG, e);
        }

        return installedLicenseDetails.get(LICENSE_ORGANISATION);
    }

    /**
     * A non-null map is read directly with no UPM lookup, which is how candidate keys are
     * date-checked.
     */
    public String getLicenseValidTo(Map<String, String> license) {

        if (null != license) {
            return license.get(LICENSE_VALID_TO);
        }

        try {
            if (atlassianLicenseManager != null
                    && atlassianLicenseManager.getLicense().isDefined()) {

                // Prefers the license expiry date and falls back to the maintenance expiry date;
                // if UPM has neither, the installed valid_to is returned.
                if (atlassianLicenseManager.getLicense().get().getExpiryDate()
                        .isDefined()) {
                    // Formatted with the datetime pattern so isLicenseValidForRelease parses it on
                    // its first attempt.
                    return LICENSE_DATETIME_FORMATTER.format(atlassianLicenseManager.getLicense()
                            .get().getExpiryDate().get().toDate());
                } else if (atlassianLicenseManager.getLicense().get()
                        .getMaintenanceExpiryDate().isDefined()) {
                    return LICENSE_DATETIME_FORMATTER.format(atlassianLicenseManager.getLicense()
                            .get().getMaintenanceExpiryDate().get().toDate());
                }
            }
        } catch (Exception e) {
            LOGGER.debug(UPM_NOT_FOUND_MSG, e);
        }

        return installedLicenseDetails.get(LICENSE_VALID_TO);
    }

    public String getLicenseValidFrom() {
        try {
            if (atlassianLicenseManager != null
                    && atlassianLicenseManager.getLicense().isDefined()) {
                // UPM's creation date stands in for valid_from.
                return LICENSE_DATETIME_FORMATTER
                        .format(atlassianLicenseManager.getLicense().get()
                                .getCreationDate().toDate());
            }
        } catch (Exception e) {
            LOGGER.debug(UPM_NOT_FOUND_MSG, e);
        }
        return installedLicenseDetails.get(LICENSE_VALID_FROM);
    }

    /**
     * True only when UPM holds a license whose type name is in the configured Marketplace set; any
     * error reading it counts as false.
     */
    public boolean isInternalLicenseKeyFromAtlassian() {
        try {
            if (atlassianLicenseManager != null
                    && atlassianLicenseManager.getLicense().isDefined()) {

                PluginLicense pluginLicense = atlassianLicenseManager.getLicense().get();

                if (!StaticAccessor.getMarketLicensesTypes().contains(pluginLicense.getLicenseType().name())) {
                    return false;
                    } else {
                    return true;
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Error checking if internal License is from atlassian", e);
        }
        return false;
    }

    public boolean existsLicense() {
        try {
            // Either source counts; installedLicenseDetails must be non-null here, otherwise the
            // exception makes the method return false.
            return (atlassianLicenseManager != null && atlassianLicenseManager
                    .getLicense().isDefined()) || !installedLicenseDetails.isEmpty();
        } catch (Exception e) {
            LOGGER.debug("Error checking if internal License is from atlassian", e);
        }
        return false;
    }

    /**
     * Retrieves the boolean value of checking if a license key is valid or not.
     * <ul>
     * <li>Has to have a valid serverID</li>
     * <li>Has to have Valid max users, unless it's a trial</li>
     * <li>Has to be valid for the release or have a valid date range</li>
     * </ul>
     *
     * @param license
     * @return boolean - License to insert is ok or not
     */
    public boolean checkLicenseToInsert(String license) {
        // The decoded candidate is kept in the shared insertingLicenseDetails, where
        // getLicenseErrorDetail and isCommercialExpiredLicense later read it.
        boolean validate = false;
        try {
            insertingLicenseDetails = decodeLicense(license);
        } catch (Exception e) {
            LOGGER.debug("Error while decoding new License: ", e);
            return validate;
        }

        // All four checks are evaluated before combining, so an empty map still runs the others;
        // they fail or pass harmlessly and the empty check decides.
        boolean checkLicenseDetailsNull = insertingLicenseDetails != null && !(insertingLicenseDetails.isEmpty());
        // Compares the candidate's server_id with this Jira's id, failing for keys made for
        // another server.
        boolean checkLicenseDetailsServerID = ComponentAccessor.getApplicationProperties().getString(JIRA_SID_KEY)
                .equals(insertingLicenseDetails.get(LICENSE_SERVER_ID));
        // Trials skip the user-count check; other keys go through isMaxUsersValid with the
        // candidate map, which compares against Jira's current count.
        boolean checkLicenseDetailsLicenseType = !"trial".equals(insertingLicenseDetails.get("type")) ? isMaxUsersValid(insertingLicenseDetails) : true;
        // Passes when valid_to is after the running release date, or when the key lapsed after
        // that release; a missing valid_to passes.
        boolean checkLicenseDetailsValidDate = isLicenseValidForRelease(insertingLicenseDetails)
                || (!isLicenseValidForRelease(insertingLicenseDetails) && isValidDateRange(insertingLicenseDetails));

        if (checkLicenseDetailsNull
                && checkLicenseDetailsServerID
                && checkLicenseDetailsLicenseType
                && checkLicenseDetailsValidDate) {
            validate = true;
        }
        return validate;
    }

    /**
     * Lets a commercial license that lapsed after this version's release keep working alongside
     * fully valid ones.
     */
    public boolean isLicenseKeyValidOrCommercialExpiredLicense() {
        return isLicenseKeyValid() || isCommercialExpiredLicense(null);
    }

    private void initializeMessages() {
        // A null max users, such as from a stored key without max_users, is shown as "0".
        String xporterMaxUsers = null != this.getMaxUsers(null) ? this.getMaxUsers(null) : "0";
        // -1 from the user-count lookup is shown with the lowercase unlimited text instead of a
        // number.
        String jiraMaxUsers = (-1 == XporterUtils.getAtlassianInstanceMaxUsers()) ? getI18H().getText("jiraxporter.common.message.unlimited")
                .toLowerCase() : String.valueOf(XporterUtils.getAtlassianInstanceMaxUsers());

        // Built from the installed license at construction; getLicenseErrorDetail rebuilds it for
        // each candidate key.
        invalidLicenseMaxUsers = getI18H()
                .getText("jiraxporter.admin.licensemanagement.license.invalid.maxUsers", xporterMaxUsers,
                        jiraMaxUsers);
        invalidLicense = getI18H()
                .getText("jiraxporter.admin.licensemanagement.license.invalid");
        invalidLicenseServerId = getI18H()
                .getText("jiraxporter.admin.licensemanagement.license.invalid.serverId");
        invalidLicenseDate = getI18H()
                .getText("jiraxporter.admin.licensemanagement.license.expired");
        // All texts are resolved once with the i18nH user's locale and kept for the singleton's
        // life.
        unlimited = getI18H()
                .getText("jiraxporter.common.message.unlimited");

    }

    /**
     * These static getters return null until getInstance has run initializeMessages.
     */
    public static String getInvalidLicense() {
        return invalidLicense;
    }

    public static String getInvalidLicenseMaxUsers() {
        return invalidLicenseMaxUsers;
    }

    public static String getInvalidLicenseServerId() {
        return invalidLicenseServerId;
    }

    public static String getInvalidLicenseDate() {
        return invalidLicenseDate;
    }

    public static String getUnlimited() {
        return unlimited;
    }



    public I18nResolver getI18n() {
        return i18n;
    }

    /**
     * Returns the helper from the most recent constructor call, shared by all instances.
     */
    public I18nHelper getI18H() {
        return i18nH;
    }
}
