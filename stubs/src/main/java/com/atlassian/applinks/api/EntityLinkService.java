// Stands in for the host's API: EntityLinkService
package com.atlassian.applinks.api;

public interface EntityLinkService {
    EntityLink getPrimaryEntityLink(Object entity, Class<?> type);
}
