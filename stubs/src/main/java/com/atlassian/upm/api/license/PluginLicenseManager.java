package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** Stand-in for UPM's PluginLicenseManager: no licence is installed here, so getLicense() answers none, always. */
public class PluginLicenseManager {

    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
