package com.atlassian.upm.api.license.entity;

/** Stand-in for UPM's LicenseType: the kinds of Marketplace licence. */
public enum LicenseType {
    ACADEMIC, COMMERCIAL, COMMUNITY, DEMONSTRATION, DEVELOPER, NON_PROFIT, OPEN_SOURCE, PERSONAL, STARTER, HOSTED, TESTING
}
