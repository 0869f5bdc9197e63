// Stands in for the host's API: ApplicationLinkService
package com.atlassian.applinks.api;

public interface ApplicationLinkService {
    ApplicationLink getPrimaryApplicationLink(Class<?> type);

    Iterable<ApplicationLink> getApplicationLinks(Class<?> type);
}
