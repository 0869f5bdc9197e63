// Stands in for the host's API: PluginLicense
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    Option<LicenseError> getError();

    boolean isValid();
}
