package com.atlassian.upm.api.license.entity;

/** Stand-in for UPM's LicenseError: why an installed licence does not hold. */
public enum LicenseError {
    EXPIRED, USER_MISMATCH
}
