// Stands in for the host's API: EntityLink
package com.atlassian.applinks.api;

public interface EntityLink {
    ApplicationLink getApplicationLink();
}
