// Stands in for the host's API: LicenseError
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED, TYPE_MISMATCH, USER_MISMATCH, VERSION_MISMATCH, EDITION_MISMATCH, ROLE_EXCEEDED, ROLE_UNDEFINED, OTHER
}
