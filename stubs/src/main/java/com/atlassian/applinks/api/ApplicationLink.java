// Stands in for the host's API: ApplicationLink
package com.atlassian.applinks.api;

public interface ApplicationLink {
    ApplicationLinkRequestFactory createAuthenticatedRequestFactory();
}
